/*
 * Random-access reader that exposes its buffer directly; seek, skip and ensureAvailable report
 * success as a boolean.
 */
package media.metadata;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface SeekableReader {
    ByteBuffer getBuffer();
    long getPosition();
    long getSize();
    boolean seek(long position) throws IOException;
    void close();
    boolean skip(long distance) throws IOException;
    boolean ensureAvailable(int size) throws IOException;
    void read(ByteBuffer buffer) throws IOException;
}
