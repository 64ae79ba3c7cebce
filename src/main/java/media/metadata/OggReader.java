/*
 * Reads Ogg pages from a file through one 64 KiB little-endian buffer kept in step with the
 * channel: unread bytes before the channel position sit between the buffer's position and limit.
 * ensureBuffered tops the buffer up from the channel. readPage parses one page header and its
 * packets at the buffer's position. findLastPage loads the file's tail and locates a page there
 * before calling readPage.
 */
package media.metadata;

import app.log.HandlerNotifier;
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import storage.file.FileNode;

public final class OggReader implements Closeable {
    public static final HandlerNotifier OGG_CAPTURE_PATTERN = new HandlerNotifier(new byte[]{79, 103, 103, 83, 0, 4});
    public final ByteBuffer buffer = ByteBuffer.allocate(65536);
    public final FileChannel channel;
    public final long fileSize;

    public OggReader(FileNode fileNode) throws IOException {
        FileChannel fileChannel = fileNode.openReadChannel();
        this.channel = fileChannel;
        fileChannel.position(0L);
        this.fileSize = fileChannel.size();
        // Starting with the position at capacity leaves nothing remaining, so the first
        // ensureBuffered reads from the channel.
        this.buffer.position(this.buffer.capacity());
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Unread bytes are kept by compacting, a single channel read is appended, and the buffer is
     * flipped back. A short read throws IOException rather than retrying, and a minLength above
     * the 65536-byte capacity can never be met.
     */
    public final void ensureBuffered(int minLength) throws IOException {
        ByteBuffer byteBuffer = this.buffer;
        if (byteBuffer.remaining() >= minLength) {
            return;
        }
        byteBuffer.compact();
        this.channel.read(byteBuffer);
        byteBuffer.flip();
        if (byteBuffer.remaining() < minLength) {
            throw new IOException("Failed to Ensure Capacity");
        }
    }

    public final OggPage findLastPage() throws IOException {
        ByteBuffer byteBuffer = this.buffer;
        byteBuffer.clear();
        FileChannel fileChannel = this.channel;
        // Reads the last 64 KiB of the file, or all of it when the file is smaller.
        fileChannel.position(Math.max(0L, this.fileSize - ((long) byteBuffer.capacity())));
        fileChannel.read(byteBuffer);
        byteBuffer.flip();
        byte[] data = byteBuffer.array();
        int limit = byteBuffer.limit();
        // Knuth-Morris-Pratt search for the header of the end-of-stream page
        byte[] pattern = (byte[]) OGG_CAPTURE_PATTERN.handler;
        int pageStart = -1;
        if (limit >= pattern.length) {
            // matched counts the pattern bytes matched so far. On a mismatch it falls back through
            // the secondary table instead of rescanning, and pageStart is the first full match, at
            // index minus pattern length plus one.
            int matched = 0;
            for (int index = 0; index < limit; index++) {
                while (matched > 0 && pattern[matched] != data[index]) {
                    matched = ((int[]) OGG_CAPTURE_PATTERN.secondary)[matched - 1];
                }
                if (pattern[matched] == data[index]) {
                    matched++;
                }
                if (matched == pattern.length) {
                    pageStart = index - pattern.length + 1;
                    break;
                }
            }
        }
        if (pageStart >= 0) {
            byteBuffer.position(pageStart);
            return readPage(true);
        }
        return null;
    }

    @Override
    public final void close() throws IOException {
        this.channel.close();
    }

    public final OggPage readPage(boolean positionOnly) throws IOException {
        this.channel.position();
        ByteBuffer byteBuffer = this.buffer;
        byteBuffer.limit();
        byteBuffer.position();
        // The 27 bytes are the fixed header read below: a 4-byte capture value, two single bytes,
        // an 8-byte granule position, 12 skipped bytes and the segment count. A mismatched capture
        // value returns null.
        ensureBuffered(27);
        if (byteBuffer.getInt() != 1399285583) {
            return null;
        }
        byteBuffer.get();
        byte headerType = byteBuffer.get();
        long granulePosition = byteBuffer.getLong();
        ArrayList<ByteBuffer> packets;
        // With positionOnly set and bit 0 of the header type clear, only the granule position is
        // returned and the segment table is not read.
        if (positionOnly && (headerType & 1) == 0) {
            packets = new ArrayList<>(0);
        } else {
            // skip serial number, page sequence number and checksum
            byteBuffer.position(byteBuffer.position() + 12);
            int segmentCount = byteBuffer.get() & 255;
            ensureBuffered(segmentCount);
            byte[] segmentTable = new byte[segmentCount];
            byteBuffer.get(segmentTable);
            int[] packetSizes = new int[1];
            int packetIndex = 0;
            // A segment shorter than 255 bytes ends a packet, and a following segment starts a new
            // one. Example: a table of 255, 100, 50 gives sizes 355 and 50, with unused trailing
            // entries left at zero and skipped below. A final 255 segment leaves its packet
            // counted with the bytes given.
            for (int segment = 0; segment < segmentCount; segment++) {
                int segmentSize = segmentTable[segment] & 255;
                packetSizes[packetIndex] += segmentSize;
                if (segmentSize < 255 && segment < segmentCount - 1) {
                    packetSizes = Arrays.copyOf(packetSizes, segmentCount + 1);
                    packetIndex++;
                }
            }
            int totalSize = 0;
            for (int index = 0; index < packetSizes.length; index++) {
                totalSize += packetSizes[index];
            }
            // A page holds at most 255 segments of 255 bytes, which is 65025 bytes, so a whole
            // page body fits in the buffer.
            ensureBuffered(totalSize);
            packets = new ArrayList<>(packetSizes.length);
            int savedLimit = byteBuffer.limit();
            for (int index = 0; index < packetSizes.length; index++) {
                if (packetSizes[index] > 0) {
                    byteBuffer.limit(byteBuffer.position() + packetSizes[index]);
                    // Each slice shares the buffer's content, so packets are valid only until the
                    // next refill compacts it.
                    packets.add(byteBuffer.slice());
                    byteBuffer.position(byteBuffer.limit());
                }
            }
            // Restoring the limit keeps the rest of the buffered data readable after the packets.
            byteBuffer.limit(savedLimit);
        }
        return new OggPage(granulePosition, packets);
    }
}
