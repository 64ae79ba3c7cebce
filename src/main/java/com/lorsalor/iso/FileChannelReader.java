/*
 * BlockReader backed by a FileChannel; closing the reader also closes that channel.
 */
package com.lorsalor.iso;

import java.io.IOException;
import java.nio.channels.FileChannel;

public final class FileChannelReader extends BlockReader {
    public final FileChannel channel;

    public FileChannelReader(FileChannel channel) {
        this.channel = channel;
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
