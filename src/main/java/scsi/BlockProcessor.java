/*
 * Callback that takes a block count and a buffer and returns an int.
 */
package scsi;

import java.nio.ByteBuffer;

public interface BlockProcessor {
	
	public int process(int blockCount, ByteBuffer buffer);
}
