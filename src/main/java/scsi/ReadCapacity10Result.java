/*
 * Holds the 8-byte read capacity reply in a buffer from UsbDriver.allocBuffer, direct or not as
 * asked. The last block is the int at offset 0 and the block size the int at offset 4, both read
 * in the buffer's byte order; equals compares only these two values.
 */
package scsi;

import com.lorsalor.usb.mass.IReadCapacityResult;

import java.nio.ByteBuffer;

import usb.transfer.UsbDriver;

public final class ReadCapacity10Result implements IReadCapacityResult {
    public final ByteBuffer data;;

    public ReadCapacity10Result(boolean direct) {
        data = UsbDriver.allocBuffer(8, direct);
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal = false;
        if (obj instanceof ReadCapacity10Result) {
            final ReadCapacity10Result result = (ReadCapacity10Result) obj;
            equal = getBlockSize() == result.getBlockSize() &&
                    getLastBlock() == result.getLastBlock();
        }
        return equal;
    }

    @Override
    public final int getBlockSize() {
        return data.getInt(4);
    }

    @Override
    public final long getLastBlock() {
        // Masking keeps large values positive, so 0xFFFFFFFF gives 4294967295 rather than -1.
        return data.getInt(0) & 0xFFFFFFFFL;
    }
}
