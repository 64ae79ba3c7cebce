/*
 * Reads blocks through a chain of block-number tables, one block per readBlock call. A root node
 * holds one 4-byte block number. Each lower node holds a block-sized table of little-endian
 * numbers, and refills it by asking its parent for the next number and reading that block. A node
 * with a positive level hands the read down to a child one level lower, which it creates on first
 * use.
 */
package app.ixtania;

import com.google.android.gms.internal.measurement.u_2;

import java.nio.ByteBuffer;

public final class BlockIndexNode {
    public final ByteBuffer buffer;
    public final BlockIndexNode parent;
    public BlockIndexNode next;
    public final u_2 fileSystem;
    public final int level;

    public BlockIndexNode(final u_2 fileSystem, int blockNumber, int level) {
        this.fileSystem = fileSystem;
        parent = null;
        buffer = ExtXFileSystem.allocateLittleEndian(4);
        buffer.putInt(blockNumber);
        // clear sets the position back to 0, so the single number just written can be read exactly
        // once.
        buffer.clear();
        this.level = level;
    }

    public BlockIndexNode(final u_2 dataRun, BlockIndexNode parentNode, int parentLevel) {
        this.fileSystem = dataRun;
        this.parent = parentNode;
        this.buffer = ExtXFileSystem.allocateLittleEndian(((ExtXFileSystem) dataRun.Y).blockSize);
        // empty until filled from the parent
        buffer.position(buffer.capacity());
        this.level = parentLevel;
    }

    /**
     * True while this node, or any node further along the next chain, still has unread numbers.
     */
    public final boolean hasMoreBlocks() {
        if(buffer.hasRemaining()) {
            return true;
        }
        if(next != null) {
            return next.hasMoreBlocks();
        }
        return false;
    }

    public final boolean readBlock(final ByteBuffer data) {
        if(level == 0) {
            if(!buffer.hasRemaining()) {
                parent.fillBuffer(buffer);
            }
            final int blockNumber = buffer.getInt();
            ((ExtXFileSystem) fileSystem.Y).readFully(data, blockNumber);
        }
        else {
            if(next == null) {
                next = new BlockIndexNode(fileSystem, this, level - 1);
            }
            next.readBlock(data);
        }
        return hasMoreBlocks();
    }

    /**
     * Loads into output the block whose number comes next in this node's table. If the table is
     * used up, this node first refills it from its own parent.
     */
    public final void fillBuffer(final ByteBuffer output) {
        if(!buffer.hasRemaining()) {
            parent.fillBuffer(buffer);
        }
        int blockNumber = buffer.getInt();
        ((ExtXFileSystem) fileSystem.Y).readFully(output, blockNumber);
    }
}
