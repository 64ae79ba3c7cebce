/*
 * Declares entry points that run an asynchronous bulk transfer on a raw file descriptor,
 * initialize that path, and allocate streams for an endpoint.
 */
package usb.transfer;

import com.lorsalor.usb.AsyncIoException;

import java.nio.ByteBuffer;

public interface NativeAsyncIo {

    int bulkTransferAsync(int fd, ByteBuffer[] outs, ByteBuffer ins,
                          ByteBuffer csw, int mask) throws AsyncIoException;


    int bulkTransferAsyncInit(AsyncIoException versionCheck);

    int allocStreams(int fd, int id, ByteBuffer res, int numStreams);
}
