/*
 * Scans a USB mass storage device on an executor thread. The constructor seeds one unit for the
 * whole device and submits the scanner. run() then walks the units list in repeated passes: it
 * expands a unit into one per LUN, probes each LUN, and splits LUNs with several partitions into
 * one unit per partition. Each unit carries a state and a retry count. A state of 200 or more, or
 * no retries left, ends work on a unit, and reportError counts retries down. After a pass that
 * changed something, a copy of the list is posted to the callback.
 */
package scsi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.preference.PreferenceManager;

import app.batch.DeviceViewModel;
import report.ErrorReporter;
import app.log.LogUtil;
import com.lorsalor.usb.mass.LogicalUnitInfo;
import com.lorsalor.usb.mass.MassStorageInterface;
import com.lanmebex.nexususb.importer.R;
import fat.Partition;
import fat.UnsupportedApplePartitionException;
import errors.LunException;
import usb.transfer.UsbException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

/** This Task runs on a background thread to scan the
 * Logical Units and partitions on the connected Mass Storage Device.
 */
public final class LunScanner
        implements Runnable {
    /**
     * Message bytes handed to LogUtil.logBytes for the per-partition and unsupported-partition log
     * lines.
     */
    public static final byte[] encodedLogText = new byte[]{5, -53, 39, -34, 60, -34, 60, -59,
            59};

    /**
     * The list of storage units being examined.
     */
    public final ArrayList units;
    /**
     * The gateway to the physical device.
     */
    public final MassStorageInterface storage;
    public final Context context;
    /**
     * The scanner loop continues while this is set.
     */
    public volatile boolean running = true;
    /**
     * The scanner thread while it is active.
     */
    public volatile Thread thread;
    /**
     * The callback to which the results are published.
     */
    public volatile DeviceViewModel callback;

    /**
     * The list is seeded before submitting, so run() never starts with an empty units list.
     */
    public LunScanner(Context context, MassStorageInterface passedStorage,
                      DeviceViewModel callback,
                      ExecutorService passedService) {
        this.context = context;
        this.callback = callback;
        storage = passedStorage;
        units = new ArrayList();
        units.add(new StorageUnit(storage));
        try {
            passedService.execute(this);
        } catch (RejectedExecutionException ignore) {
            // The scan is skipped when the executor rejects it.
        }
    }

    /**
     * Reads the highest LUN number once per storage interface and caches it in storage.currentLun,
     * where -1 means not read yet. The lock on storage stops scanners that share the interface
     * from reading it twice. The given unit becomes LUN 0 with 20 retries, and a clone is returned
     * for each of LUNs 1..max. Example: a value of 2 turns lu into LUN 0 and returns clones for
     * LUNs 1 and 2.
     */
    public static List expandLuns(StorageUnit lu)
            throws UsbException, LunException {
        final byte maxLun;
        MassStorageInterface storage = lu.storage;
        synchronized (storage) {
            byte cachedLun = storage.currentLun;
            if (cachedLun == -1) {
                // The interface is selected again only when readAlternateSetting() differs from its
                // alternate setting.
                if (storage.readAlternateSetting() != storage.usbInterface
                        .getAlternateSetting()) {
                    storage.connection.setInterface(storage.usbInterface);
                }
                cachedLun = storage.readStatus();
                storage.currentLun = cachedLun;
                LogUtil.logBytes(Level.FINE, MassStorageInterface.signature,
                        Integer.toString(cachedLun));
            }
            maxLun = cachedLun;
        }
        lu.lun = 0;
        lu.retries = 20;
        if (maxLun == 0) {
            return Collections.EMPTY_LIST;
        }
        ArrayList newLuns = new ArrayList(maxLun);
        for (byte lun = 1; lun <= maxLun; lun++) {
            StorageUnit newUnit = lu.clone();
            newUnit.lun = lun;
            newLuns.add(newUnit);
        }
        return newLuns;
    }

    /**
     * Logs at SEVERE, sets state 100, stores the exception text in productId and uses up one
     * retry. Because 100 is below 200, run() keeps retrying the unit until its retries reach zero:
     * after a probe sets 3, three failures end it.
     */
    public static void reportError(String message, StorageUnit unit,
                                   IOException exception) {
        LogUtil.appendRecord(Level.SEVERE, message, null, exception);
        unit.state = 100;
        unit.productId = exception.toString();
        unit.retries--;
    }

    /**
     * Probes lu.lun and records the outcome in lu.state and lu.unitInfo. It returns false only
     * when there is no storage or the probe returns null, and run() then drops the unit. The
     * no-medium and not-ready sense cases return true.
     */
    public static boolean probeLun(StorageUnit lu)
            throws java.io.IOException {
        // get the Logical Unit Information
        boolean changed = false;
        try {
            StorageUnit previousLu;
            LogicalUnitInfo suInfo;
            previousLu = lu;
            suInfo = previousLu.storage == null ? null : previousLu.storage.probeLogicalUnit(previousLu.lun);
            if (suInfo == null) {
                // No unit available
                lu.retries = 0;
                return false;
            } else {
                changed = !suInfo.equals(lu.unitInfo);
                // A first inquiry byte of 5 gets the finished state 200 without storing unitInfo,
                // so no partition scan follows.
                if (suInfo.inquiry.data.get(0) == 5) {
                    lu.state = 200;
                } else if (suInfo.getLastBlock() <= 0) {
                    // A last block of zero or less keeps the state below 200 and leaves unitInfo
                    // unset, so the next pass probes the unit again.
                    lu.state = 102;
                } else {
                    // Only a usable unit keeps its info, which lets run() scan its partitions, and
                    // it gets three retries.
                    lu.unitInfo = suInfo;
                    lu.retries = 3;
                }
                if (LogUtil.isLoggable(Level.INFO) && changed) {
                    LogUtil.logBytes(Level.INFO, LogUtil.encodedPart7,
                            Byte.toString(suInfo.lun),
                            Long.toHexString(suInfo.getLastBlock()),
                            Integer.toHexString(suInfo.getBlockSize()));
                }
            }
            return true;
        } catch (CommandFailedException e) {
            if (LogUtil.isLoggable(Level.FINE)) {
                LogUtil.log(Level.FINE, "SenseData: " + e.senseData);
            }
            // sense key 2 with additional sense code 58: no medium present
            if (((e.senseData.X.get(2) & 0xf) == 2)
                    && ((e.senseData.X.get(12) & 0xff) == 58)) {
                // Clearing the info and partition scheme makes later probes start from scratch;
                // state 1 stays below 200, so probing continues.
                lu.state = 1;
                lu.unitInfo = null;
                lu.partitionScheme = null;
                return true;
            }
            // sense key 2 or 6: the unit is not ready yet
            if (((e.senseData.X.get(2) & 0xf) == 2)
                    || ((e.senseData.X.get(2) & 0xf) == 6)) {
                lu.state = 102;
                return true;
            }
            throw e;
        }
    }

    /**
     * Removes later duplicates of the unit and returns the index of the
     * first equal entry, or Integer.MIN_VALUE when there is none.
     */
    public final int removeDuplicates(StorageUnit lu) {
        int oldEqualIndex = Integer.MIN_VALUE;
        for (int index = 0; index < units.size(); index++) {
            StorageUnit candidate = (StorageUnit) units.get(index);
            // The loop keeps going after the first match so that every later equal entry is
            // removed and reset, and index-- revisits the slot the next element shifted into.
            // Example: [A, B, A2] with lu equal to A and A2 returns 0 and leaves [A, B].
            if (lu.equals(candidate)) {
                if (oldEqualIndex == Integer.MIN_VALUE) {
                    oldEqualIndex = index;
                } else {
                    ((StorageUnit) units.remove(index)).reset();
                    index--;
                }
            }
        }
        return oldEqualIndex;
    }

    /**
     * Needs lu.unitInfo to be set, which run() checks first. Reads the partition table through a
     * block device and keeps the first partition on lu. Zero partitions give state 201, one or
     * more give 1000, and an unsupported Apple layout gives 204. Other IOExceptions reach the
     * caller. Example: three partitions leave partitions[0] on lu and return two clones holding
     * partitions[1] and [2].
     */
    public final List scanPartitions(StorageUnit lu) throws IOException {
        List newLUs;
        LogicalUnitInfo lunInfo = lu.unitInfo;
        context.getString(R.string.writeProtected);
        MassStorageInterface massStorage = lu.storage;
        MassBlockDevice blockDevice = new MassBlockDevice(massStorage, lunInfo);
        try {
            Partition[] partitions = fat.FsUtils.readPartitions(blockDevice, (short) lunInfo.getBlockSize());
            if (partitions.length == 0) {
                lu.state = 201;
                newLUs = Collections.EMPTY_LIST;
            } else {
                if (!LogUtil.level.equals(Level.OFF)) {
                    for (Partition partition : partitions) {
                        String partitionLabel = partition.getLabel();
                        LogUtil.logBytes(Level.INFO, encodedLogText, partitionLabel,
                                Long.toHexString(partition.getLength()),
                                Integer.toHexString(partition.getSectorSize()),
                                partition.getType().toString());
                    }
                }
                lu.partitionScheme = partitions[0];
                lu.state = 1000;
                if (partitions.length == 1) {
                    newLUs = Collections.EMPTY_LIST;
                } else {
                    // The first partition stays on this unit, the rest get their own units.
                    newLUs = new ArrayList(partitions.length - 1);
                    for (int partitionIndex = 1; partitionIndex < partitions.length; partitionIndex++) {
                        StorageUnit partition = lu.clone();
                        partition.partitionScheme = partitions[partitionIndex];
                        newLUs.add(partition);
                    }
                }
            }
        } catch (UnsupportedApplePartitionException fatException) {
            newLUs = Collections.EMPTY_LIST;
            lu.state = 204;
            LogUtil.logBytes(Level.INFO, encodedLogText, lu.unitInfo.toString(), fatException.toString());
        } finally {
            // Runs on every path, including the Apple-partition case and IOExceptions passed to
            // the caller.
            blockDevice.close();
        }
        return newLUs;
    }

    /**
     * The connect delay preference is a string of milliseconds. A non-numeric value or zero skips
     * the wait, and an interrupt only ends it early.
     */
    @Override
    public final void run() {
        // Published so other threads can see the scanning thread; it is cleared when run()
        // returns.
        thread = Thread.currentThread();
        String connectDelaySetting = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "connectDelay", context.getString(R.string._connectDelay));
        if (LogUtil.isLoggable(Level.INFO)) {
            LogUtil.log(Level.INFO, "Device Scan", connectDelaySetting);
            UsbDevice device = storage.registry.device;
            String msg = Integer.toHexString(device.getVendorId()) + ' '
                    + Integer.toHexString(device.getProductId()) + ' '
                    + device.getProductName();
            ErrorReporter.getInstance().putValue("Device Info", msg);
        }
        try {
            int connectDelay = Integer.valueOf(connectDelaySetting);
            if (connectDelay > 0) {
                try {
                    Thread.sleep(connectDelay);
                } catch (InterruptedException ignore) {
                }
            }
        } catch (NumberFormatException ignoreAndProceed) {
        }
        while (running) {
            boolean hasChanged = false;
            // With no callback, the scanner parks on its own monitor. An interrupt rechecks
            // running, while a notify starts a pass marked as changed, so that pass is published.
            if (callback == null) {
                // Wait until notified before scanning again.
                synchronized (this) {
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                        continue;
                    }
                    hasChanged = true;
                }
            }
            boolean goodUnits = false;
            // size() is read on each step, so LUNs and partitions appended during this pass are
            // visited in the same pass.
            for (int index = 0; running && index < units.size(); index++) {
                StorageUnit lu = (StorageUnit) units.get(index);
                LogicalUnitInfo lunInfo = lu.unitInfo;
                // A negative first inquiry byte forces a new probe whatever the state or retries
                // are, and goodUnits then keeps the loop alive.
                boolean functionError = (lunInfo != null) && (lunInfo.inquiry.data.get(0) < 0);
                if ((!(lu.state >= 200) && (lu.retries > 0)) || functionError) {
                    goodUnits |= functionError;
                    if (lu.lun == -1) {
                        // initialize the Logical Units
                        try {
                            units.addAll(expandLuns(lu));
                            hasChanged = true;
                        } catch (IOException e) {
                            UsbDevice usbDevice = lu.storage.registry.device;
                            reportError("getMaxLuns() failed: " + Integer.toHexString(usbDevice.getProductId())
                                    + ' ' + Integer.toHexString(usbDevice.getVendorId()), lu, e);
                            // 202 is at least 200, so a failed LUN expansion is not tried again.
                            lu.state = 202;
                            hasChanged = true;
                            continue;
                        }
                    }
                    LogicalUnitInfo previousUnit = lu.unitInfo;
                    if ((previousUnit == null) || functionError) {
                        try {
                            // A false probe removes and resets the unit, and index-- keeps the
                            // next unit from being skipped.
                            if (!probeLun(lu)) {
                                ((StorageUnit) units.remove(index)).reset();
                                index--;
                                continue;
                            }
                            LogicalUnitInfo suInfo = lu.unitInfo;
                            // Still no info, for example no medium or not ready, so there is
                            // nothing to partition yet.
                            if ((suInfo == null) && (previousUnit == null)) {
                                continue;
                            }
                            if ((suInfo == null)
                                    || !suInfo.equals(previousUnit)) {
                                hasChanged = true;
                                // Later equal entries are removed, and the pass continues after
                                // the first equal entry because the for loop increments index.
                                index = removeDuplicates(lu);
                            }
                        } catch (IOException e) {
                            reportError("Scan LUs failed", lu, e);
                            continue;
                        }
                    }
                    LogicalUnitInfo unitInfo = lu.unitInfo;
                    // Clones made by scanPartitions already carry a scheme, so they are not split
                    // again.
                    if ((unitInfo != null) && (lu.partitionScheme == null)) {
                        try {
                            units.addAll(scanPartitions(lu));
                        } catch (IOException e) {
                            // The scheme stays null and reportError takes a retry, so the next
                            // pass tries again while retries last.
                            reportError("Scan Partitions failed", lu, e);
                        }
                        hasChanged = true; // we updated retries
                    }
                }
            }
            boolean active = false;
            for (Iterator it = units.iterator(); it.hasNext(); ) {
                StorageUnit lu = (StorageUnit) it.next();
                boolean notDone = (lu.state < 200)
                        && (lu.retries > 0);
                active |= notDone;
            }
            // Publish the current units to the callback
            DeviceViewModel callback = this.callback;
            if ((callback != null) && running && hasChanged) {
                // The copy keeps the posted list from changing size as later passes add or remove
                // units.
                List list = new ArrayList(units);
                callback.results.postValue(list);
            }
            // The scan ends when no unit is active and no function-error unit was seen; otherwise
            // passes repeat every 500 ms.
            if (!active && !goodUnits) {
                running = false;
            } else {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignore) {
                }
            }
        }
        thread = null;
    }
}
