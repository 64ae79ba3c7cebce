/*
 * A callback interface set on a RandomAccessSource through setListener and implemented by
 * SectorDevice.
 */
package buffers;

public interface SourceListener {
    public void onChanged();

}
