package com.lorsalor.usb.mass;

import j7.UsbTransferChannel;
import k7.CommandBase;

import java.nio.ByteBuffer;

/**
 * SCSI INQUIRY command with a 36-byte allocation length.
 */
public class InquiryCommand extends CommandBase {
    public final static byte[] inquiryCdb = {18,0,0,0,36,0};

    public InquiryCommand(byte lun, boolean isDirectBuffer) {
        super(inquiryCdb, lun, 5000, isDirectBuffer);
        setControl((byte)0x80);
        // Must match the 36-byte Result buffer so the device never returns more than it holds.
        setAllocationLength(36);
    }

    public static class Result {
        public final ByteBuffer inquiryData;

        public Result(boolean isDirectBuffer) {
            inquiryData = UsbTransferChannel.allocateBuffer(36, isDirectBuffer);
        }
    }
}
