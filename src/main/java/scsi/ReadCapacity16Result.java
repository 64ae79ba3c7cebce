/*
 * Holds the 32-byte read capacity reply in a buffer from UsbDriver.allocBuffer. The last block is
 * the full 64-bit value at offset 0 and the block size the int at offset 8, both read in the
 * buffer's order. Two results are equal when both values match, whatever the other bytes hold.
 */
package scsi;

import com.lorsalor.usb.mass.IReadCapacityResult;

import java.nio.ByteBuffer;

import usb.transfer.UsbDriver;

public final class ReadCapacity16Result implements IReadCapacityResult {
    public final ByteBuffer data;

    public ReadCapacity16Result(boolean direct) {
        data = UsbDriver.allocBuffer(32, direct);
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal = false;
        if (obj instanceof ReadCapacity16Result) {
            final ReadCapacity16Result result = (ReadCapacity16Result) obj;
            equal = getBlockSize() == result.getBlockSize() &&
                    getLastBlock() == result.getLastBlock();
        }
        return equal;
    }

    @Override
    public final int getBlockSize() {
        return data.getInt(8);
    }

    @Override
    public final long getLastBlock() {
        return data.getLong(0);
    }
}
