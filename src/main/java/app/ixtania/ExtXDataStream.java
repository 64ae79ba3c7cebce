/*
 * Turns an inode's block map into an ExtentList of block runs and passes it to the superclass,
 * together with the inode size. The list is built once and stored back in inode.content in place
 * of the raw block-area buffer, so later streams on the same inode reuse it. Inodes flagged for
 * extents are parsed by Inode.readExtents. Other inodes are decoded from their direct block
 * numbers and then from their block-number tables.
 */
package app.ixtania;

import com.google.android.gms.internal.measurement.u_2;

import buffers.ConstrainedClusterRunSource;

import fat.ClusterRun;
import fat.ExtentList;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class ExtXDataStream extends ConstrainedClusterRunSource {
    private static ExtentList buildRuns(final ExtXFileSystem fileSystem, final Inode inode) {
        ExtentList runs;
        if(inode == null) {
            runs = new ExtentList(ClusterRun.EMPTY);
        }
        else {
            if(!(inode.content instanceof ExtentList)) {
                ByteBuffer buffer = (ByteBuffer) inode.content;
                buffer.clear();
                final long blockSize = fileSystem.blockSize;
                // Rounds up: a size of 5000 with 4096-byte blocks gives 2 blocks. This count, not
                // the tables, decides how many block numbers are taken.
                int blockCount = (int)((inode.size + blockSize - 1)/ blockSize);
                if(blockCount == 0) {
                    inode.content = new ExtentList(new ClusterRun[0]);
                }
                // Extent
                else if((inode.flags & 0x80000) == 0x80000) {
                    ExtentList extents = new ExtentList(new ClusterRun[0]);
                    Inode.readExtents(extents, buffer, blockCount, fileSystem);
                    inode.content = extents;
                }
                else {
                    ExtentList extents = new ExtentList(new ClusterRun[0]);
                    // A startBlock of 0 means no run has been opened yet, so the first number only
                    // opens a run.
                    long startBlock = 0;
                    int lastBlock = 0;
                    ByteBuffer blockIndex = buffer;
                    // the first 48 bytes hold the direct block numbers
                    buffer.limit(48);
                    u_2 currentRun = null;
                    while(blockCount>0) {
                        if(blockIndex.hasRemaining()) {
                            int next = blockIndex.getInt();
                            // consecutive blocks are merged into one extent
                            if(next != lastBlock + 1) {
                                if(startBlock != 0) {
                                    // Example: direct numbers 100, 101, 102, 200 close the run
                                    // 100..102 as addExtent(3, 100) when 200 arrives. The run that
                                    // starts at 200 is added after the loop.
                                    int count = (int) ((lastBlock & 0xFFFFFFFFL) - startBlock + 1);
                                    extents.addExtent(count, startBlock);
                                }
                                startBlock = next & 0xFFFFFFFFL;
                            }
                            --blockCount;
                            lastBlock = next;
                        }
                        else {
                            // Once the 12 direct numbers are used, the whole block area goes to a
                            // u_2 object. blockIndex then becomes a separate block-sized buffer,
                            // which readBlock fills with the next table of block numbers.
                            if(currentRun == null) {
                                buffer.limit(buffer.capacity());
                                currentRun = new u_2(fileSystem, buffer);
                                blockIndex = ExtXFileSystem.allocateLittleEndian(fileSystem.blockSize);
                            }

                            BlockIndexNode node = (BlockIndexNode) ((ArrayList) currentRun.X).get(0);
                            // A node with no numbers left is dropped, so the next node in the list
                            // supplies the following table.
                            if(!node.readBlock(blockIndex)) {
                                ((ArrayList) currentRun.X).remove(0);
                            }
                        }
                    }
                    // Closes the last open run, which the loop itself never adds.
                    int count = (int) ((lastBlock & 0xFFFFFFFFL) - startBlock + 1);
                    extents.addExtent(count, startBlock);
                    inode.content = extents;
                }
            }
            runs = (ExtentList) inode.content;
        }
        return runs;
    }

    public ExtXDataStream(final ExtXFileSystem fileSystem, final Inode inode) {
        super(fileSystem, fileSystem.totalLength, buildRuns(fileSystem, inode), inode.size);
    }

}
