/*
 * Chunked reader opened on a file node's read channel, with a block size the caller chooses.
 */
package media.metadata;

import storage.file.FileNode;

public final class FileChannelReader extends ChunkedChannelReader {
    public FileChannelReader(FileNode fileNode, int blockSize) {
        super(blockSize, fileNode.canRead());
        setChannel(fileNode.openReadChannel());
    }
}
