/*
 * A cluster source that can grow and be flushed; ClusterRunSource clones its runs when a subclass
 * implements it.
 */
package buffers;

import java.io.Closeable;
import java.io.IOException;

public interface WritableClusterSource extends ClusterSource, Closeable {

    @Override
    public long length();

    public void extend(long value);

    public void flushTo(long position) throws IOException;
}
