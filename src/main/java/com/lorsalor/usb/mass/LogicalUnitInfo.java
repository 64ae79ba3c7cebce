package com.lorsalor.usb.mass;

public class LogicalUnitInfo {

    public final byte lun;
    public final InquiryCommand.Result inquiry;

    public LogicalUnitInfo(byte lun, InquiryCommand.Result inquiry) {
        this.lun = lun;
        this.inquiry = inquiry;
    }

    @Override
    public final boolean equals(Object obj) {
        // Equality compares only lun and last block; inquiry data is ignored.
        if (!(obj instanceof LogicalUnitInfo)) {
            return false;
        } else {
            LogicalUnitInfo other = (LogicalUnitInfo) obj;
            return (this.lun == other.lun) && (getLastBlock() == other.getLastBlock());
        }
    }

    /**
     * This class reports no capacity (block size 0, last block -1), and setReadCapacityResult
     * discards its argument.
     */
    public int getBlockSize() {
        return 0;
    }

    public long getLastBlock() {
        return -1L;
    }

    public void setReadCapacityResult(IReadCapacityResult result) {

    }
}
