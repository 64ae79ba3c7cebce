/*
 * Holds one logical unit number, its inquiry response and a capacity that is set after
 * construction. Equality and hashing use only the unit number and the last block. Both of these
 * can change when setReadCapacityResult is called.
 */
package com.lorsalor.usb.mass;

public class LogicalUnitInfo {

    public final byte lun;
    public final InquiryCommand.Result inquiry;
    public IReadCapacityResult capacity;

    public LogicalUnitInfo(byte lun, InquiryCommand.Result inquiry) {
        this.lun = lun;
        this.inquiry = inquiry;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof LogicalUnitInfo)) {
            return false;
        } else {
            LogicalUnitInfo other = (LogicalUnitInfo) obj;
            return (this.lun == other.lun) && (getLastBlock() == other.getLastBlock());
        }
    }

    @Override
    public final int hashCode() {
        long lastBlock = getLastBlock();
        // Folds the 64-bit last block into 32 bits by XOR of its halves. An unsized unit folds -1
        // to 0, so its hash is just 31 * lun; for example, lun 2 gives 62.
        return 31 * lun + (int) (lastBlock ^ (lastBlock >>> 32));
    }

    /**
     * Before setReadCapacityResult the unit reports no capacity (block size 0, last block -1).
     */
    public int getBlockSize() {
        return capacity == null ? 0 : capacity.getBlockSize();
    }

    public long getLastBlock() {
        return capacity == null ? -1L : capacity.getLastBlock();
    }

    public void setReadCapacityResult(IReadCapacityResult result) {
        capacity = result;
    }
}
