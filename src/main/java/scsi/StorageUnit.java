/*
 * Tracks one logical unit on a mass-storage interface and listens for changes on it. The
 * constructor adds the unit to the interface's listener list. A change notification calls reset,
 * which removes the unit and closes the interface once no listener remains. reset also returns the
 * unit's LUN, info, partition and state to their starting values. Equality is by device, USB
 * interface and LUN.
 */
package scsi;

import buffers.SourceListener;
import com.lorsalor.usb.mass.LogicalUnitInfo;
import com.lorsalor.usb.mass.MassStorageInterface;
import com.lanmebex.nexususb.importer.R;
import fat.Partition;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StorageUnit implements Cloneable, SourceListener {
    public final MassStorageInterface storage;

    /**
     * Field initializers run first, so lun is still -1 here; only this same instance already on
     * the list blocks adding it.
     */
    public StorageUnit(MassStorageInterface storage) {
	this.storage = storage;
	CopyOnWriteArrayList listeners = storage.listeners;
	if (!containsSame(listeners, this)) {
	    listeners.add(this);
	}
    }

    /**
     * Compared by identity because equals would match another unit on the same interface whose lun
     * is also -1.
     */
    private static boolean containsSame(CopyOnWriteArrayList list, Object o) {
	for (Object e : list) {
	    if (e == o)
		return true;
	}
	return false;
    }

    public int state = 0;
    public int retries = 3;
    public byte lun = -1;
    public LogicalUnitInfo unitInfo;
    public String productId;

    public Partition partitionScheme;

    @Override
    public StorageUnit clone() {
	try {
	    // A shallow copy sharing the same storage; the catch cannot run since the class implements
	    // Cloneable.
	    return (StorageUnit) super.clone();
	} catch (CloneNotSupportedException e) {
	    return null;
	}
    }

    public void reset() {
	MassStorageInterface storage = this.storage;
	CopyOnWriteArrayList listeners = storage.listeners;
	// remove uses equals, so it drops the first listener with the same device, interface and LUN.
	listeners.remove(this);
	if (listeners.isEmpty()) {
	    storage.close();
	}
	lun = -1;
	unitInfo = null;
	partitionScheme = null;
	state = 0;
    }

    @Override
    public boolean equals(Object obj) {
	if (obj == this)
	    return true;
	if (obj instanceof StorageUnit) {
	    StorageUnit unit = (StorageUnit) obj;
	    return storage.registry.device.equals(unit.storage.registry.device) && storage.usbInterface.equals(unit.storage.usbInterface)
		    && lun == unit.lun;
	}
	return false;
    }

    @Override
    public int hashCode() {
	return storage.usbInterface.hashCode() ^ storage.usbInterface.hashCode() ^ lun;
    }

    @Override
    public void onChanged() {
	reset();
    }

    /**
     * Maps status codes to string resource ids; codes not listed give null.
     */
    public static final HashMap messageIds = new HashMap();
    static {
	messageIds.put(0, R.string.scanning);
	messageIds.put(1, R.string.noMediaFound);
	messageIds.put(101, R.string.connectOpenFailed);
	messageIds.put(102, R.string.deviceNotReady);
	messageIds.put(200, R.string.cdDvdNotSupported);
	messageIds.put(202, R.string.getMaxLunFailed);
	messageIds.put(203, R.string.signatureNotFound);
	messageIds.put(204, R.string.unrecognizedPartitionScheme);
    }
}
