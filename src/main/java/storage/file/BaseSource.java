package storage.file;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

import app.media.metadata.BaseExtractor;

/**
 * A DataSource that keeps the bytes of another one in a cache under the entry they belong to:
 * readBytes() answers from getData(), else reads the source and hands the bytes to putData().
 */
public abstract class BaseSource implements DataSource {
    public final BaseExtractor key;
    public final DataSource source;

    public BaseSource(BaseExtractor key, DataSource source) {
        this.key = key;
        this.source = source;
    }

    public abstract byte[] getData();

    public abstract void putData(byte[] data);

    @Override
    public byte[] readBytes() throws IOException {
        byte[] data = getData();
        if (data == null) {
            data = source.readBytes();
            if (data != null) {
                putData(data);
            }
        }
        return data;
    }

    /** Mode 0: decoders read the (cached) bytes rather than a descriptor. */
    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public long getSize() {
        return source.getSize();
    }

    @Override
    public byte getSourceType() {
        return source.getSourceType();
    }

    @Override
    public ReadableByteChannel openChannel() {
        return source.openChannel();
    }

    @Override
    public FileDescriptor getFileDescriptor() throws IOException {
        return source.getFileDescriptor();
    }
}
