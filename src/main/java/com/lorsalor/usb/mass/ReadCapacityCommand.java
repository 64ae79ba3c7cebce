/*
 * Builds a mass-storage READ CAPACITY(10) command for one logical unit, and decodes its 8-byte
 * reply through Result, which reads two big-endian 32-bit fields.
 */
package com.lorsalor.usb.mass;

import app.core.usb.command.UsbCommand;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A READ CAPACITY(10) command.
 */
public class ReadCapacityCommand extends UsbCommand {
    public ReadCapacityCommand(byte lun) {
        super(CDB, lun, 5000);
        setFlags((byte) 0x80);
        setTransferLength(8);
    }

    /**
     * Only the first byte, the opcode, is set; the rest of the 12-byte block stays zero.
     */
    public static final byte[] CDB = new byte[12];
    static {
        CDB[0] = 0x25;
    }

    public static class Result {
        public final ByteBuffer buffer = ByteBuffer.allocate(8);

        @Override
        public boolean equals(Object o) {
            if (o instanceof Result == false) {
                return false;
            }
            return Arrays.equals(buffer.array(), ((Result) o).buffer.array());
        }

        public long getLastBlock() {
            // Masking reads the field as unsigned: bytes FF FF FF FF give -1 from getInt but
            // 4294967295 here.
            return (long) buffer.getInt(0) & 0x0FFFFFFFFL;
        }

        public int getBlockSize() {
            return buffer.getInt(4);
        }
    }
}
