/*
 * Contract for sources that map logical offsets to positions in a backing RandomAccessSource.
 */
package buffers;

public interface ClusterSource {
    public long length();

    public int getBlockSize();

    public int setPosition2(final long position);

    public RandomAccessSource getSource();

    public long getPosition();
}
