/*
 * Holds the identity of one volume (the USB device plus interface, logical unit and partition
 * index) and extra facts about it: its file system type and block count. The setters only store
 * their argument. Equality and hashing use just the four identity fields, so two blocks for the
 * same partition are equal even when their type or block count differ.
 */
package usb.transfer;

import android.hardware.usb.UsbDevice;

import storage.file.FileSystemType;

import java.util.Objects;

/**
 * Identity of a volume: USB device, interface, logical unit and partition.
 */
public final class CommandBlock {
    public final UsbDevice device;
    public int interfaceId;
    public int lun;
    public int partitionIndex;
    public FileSystemType partitionType;
    public long blockCount;

    public CommandBlock(UsbDevice device) {
        this.device = device;
    }

    public void setInterfaceId(int interfaceId) {
        this.interfaceId = interfaceId;
    }

    public void setLun(int lun) {
        this.lun = lun;
    }

    public void setPartitionIndex(int partitionIndex) {
        this.partitionIndex = partitionIndex;
    }

    public void setPartitionType(FileSystemType partitionType) {
        this.partitionType = partitionType;
    }

    public void setBlockCount(long blockCount) {
        this.blockCount = blockCount;
    }

    /**
     * Compares the device with Objects.equals, which allows a null device, and the three ints with
     * ==; partitionType and blockCount are left out on purpose.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CommandBlock)) {
            return false;
        }
        CommandBlock other = (CommandBlock) o;
        return Objects.equals(device, other.device) && interfaceId == other.interfaceId
                && lun == other.lun && partitionIndex == other.partitionIndex;
    }

    /**
     * Hashes the same four fields equals compares, so equal blocks hash alike. Because those
     * fields are mutable, changing one while the block is a key in a hash collection would leave
     * it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(device, interfaceId, lun, partitionIndex);
    }
}
