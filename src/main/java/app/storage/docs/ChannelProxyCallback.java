/*
 * Serves a proxy file descriptor from a FileChannel: the platform calls these callbacks for size,
 * positional reads and writes, and release, and each maps onto the channel. I/O failures reach the
 * descriptor's user as EIO errors. Cancelling the optional signal closes the channel through the
 * same path as release.
 */
package app.storage.docs;

import android.os.CancellationSignal;
import android.os.ProxyFileDescriptorCallback;
import android.system.ErrnoException;
import android.system.OsConstants;

import app.log.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Level;

public final class ChannelProxyCallback extends ProxyFileDescriptorCallback implements CancellationSignal.OnCancelListener {
    public static final String logTag = ChannelProxyCallback.class.getSimpleName();
    public final FileChannel channel;

    public ChannelProxyCallback(FileChannel fileChannel, CancellationSignal cancellationSignal) {
        this.channel = fileChannel;
        if (cancellationSignal != null) {
            cancellationSignal.setOnCancelListener(this);
        }
    }

    @Override
    public final void onCancel() {
        onRelease();
    }

    @Override
    public final long onGetSize() throws ErrnoException {
        try {
            return this.channel.size();
        } catch (IOException unused) {
            throw new ErrnoException("FileChannel.size()", OsConstants.EIO);
        }
    }

    @Override
    public final int onRead(long j, int i, byte[] bArr) throws ErrnoException {
        try {
            ByteBuffer wrap = ByteBuffer.wrap(bArr);
            wrap.limit(i);
            int read = this.channel.read(wrap, j);
            return read < 0 ? 0 : read;
        } catch (IOException unused) {
            throw new ErrnoException("FileChannel.read()", OsConstants.EIO);
        }
    }

    @Override
    public final void onRelease() {
        // Close failures are only logged, since this callback declares no exception.
        try {
            this.channel.close();
        } catch (IOException e) {
            LogUtil.appendRecord(Level.WARNING, logTag, "Closed failed", e);
        }
    }

    @Override
    public final int onWrite(long j, int i, byte[] bArr) throws ErrnoException {
        try {
            ByteBuffer wrap = ByteBuffer.wrap(bArr);
            wrap.limit(i);
            return this.channel.write(wrap, j);
        } catch (IOException unused) {
            throw new ErrnoException("FileChannel.write()", OsConstants.EIO);
        }
    }
}
