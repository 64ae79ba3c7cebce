/*
 * Builds a SCSI INQUIRY command and a reply holder whose 36-byte buffer matches the command's
 * allocation length.
 */
package com.lorsalor.usb.mass;

import scsi.ScsiCommand;
import usb.transfer.UsbDriver;

import java.nio.ByteBuffer;

/**
 * SCSI INQUIRY command with a 36-byte allocation length.
 */
public class InquiryCommand extends ScsiCommand {
    public final static byte[] inquiryCdb = {18,0,0,0,36,0};

    public InquiryCommand(byte lun, boolean isDirectBuffer) {
        // Passes a copy, leaving the public static array as the shared template.
        super(inquiryCdb.clone(), lun, 5000);
        buffer.put(5, (byte)0x80);
        setAllocLength(36);
    }

    public static class Result {
        public final ByteBuffer data;

        public Result(boolean isDirectBuffer) {
            // Sized to 36 so it holds the full reply the allocation length permits.
            data = UsbDriver.allocBuffer(36, isDirectBuffer);
        }
    }
}
