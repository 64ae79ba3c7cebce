/*
 * Native bindings from the usbfs library, loaded when the class initializes. They provide
 * synchronous bulk transfers on a file descriptor with either byte-array or ByteBuffer data. They
 * also provide the asynchronous bulk transfer, its setup and stream allocation required by
 * NativeAsyncIo.
 */
package com.lorsalor.usb;

import usb.transfer.NativeAsyncIo;

import java.nio.ByteBuffer;

public class UsbFs implements NativeAsyncIo {

    static {
        System.loadLibrary("usbfs");
    }

    public static native int bulkTransfer(int fd, int pipe, byte[] buffer, int length, int timeout, int isIn);

    public static native int bulkTransferDirect(int fd, int pipe, ByteBuffer buffer, int length, int timeout, int isIn);

    @Override
    public native int bulkTransferAsyncInit(AsyncIoException exception);

    @Override
    public native int bulkTransferAsync(int fd, ByteBuffer[] waiting, ByteBuffer inBuffer, ByteBuffer outBuffer, int present);

    @Override
    public native int allocStreams(int fd, int streamCount, ByteBuffer streamsBitMask, int in);
}
