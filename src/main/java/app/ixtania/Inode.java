/*
 * Decodes a fixed-layout, little-endian inode record into its number, mode, 64-bit size,
 * modification time, flags and a 60-byte inline area kept in content. readExtents turns an extent
 * tree into consecutive runs in an ExtentList, filling gaps with holes and recursing through index
 * blocks. resolve reads a symlink target, either inline or through a data stream, caches it as a
 * String in content, and looks it up relative to the link's parent. The Number overrides and
 * equals/hashCode all reduce an inode to its number.
 */
package app.ixtania;

import fat.ExtentList;

import buffers.ChannelAdapter;

import fat.OpenMode;

import lombok.SneakyThrows;

import storage.file.FileLookup;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class Inode extends Number {
    public final int modificationTime;
    public final int flags;

    public final int number;

    public final short mode;
    public final long size;
    public Object content;

    /**
     * The buffer's current position must be the start of the record, because mode is read
     * relatively and every other field is read at an offset from that position.
     */
    public Inode(int inum, ByteBuffer buffer) {
        number = inum;
        int position = buffer.position();

        mode = buffer.getShort();

        // Size: low 32 bits at offset 4, high 32 bits at offset 108
        size = buffer.getInt(position + 4) & 0xFFFFFFFFL | ((buffer.getInt(position + 108) & 0xFFFFFFFFL) << 32);

        // This value is read at 0x0C and then discarded.
        buffer.getInt(position + 0x0C);
        modificationTime = buffer.getInt(position + 0x10);
        flags = buffer.getInt(position + 0x20);

        // Copying the inline area leaves the caller's buffer with its position at offset 100 and
        // its limit there as well. The copy's own position ends at 60 and is not flipped.
        ByteBuffer content = ExtXFileSystem.allocateLittleEndian(60);
        ((Buffer) buffer).position(position + 40);
        ((Buffer) buffer).limit(buffer.position() + content.capacity());
        content.put(buffer);
        this.content = content;
    }

    @SneakyThrows
    public static void readExtents(ExtentList list, ByteBuffer buffer, int totalBlocks, ExtXFileSystem xfs) {
        short magic = buffer.getShort();
        if (magic != (short) 0xF30A) {
            throw new IOException("Extent Tree Magic not correct");
        }
        short entries = buffer.getShort();
        buffer.getShort();
        short treeDepth = buffer.getShort();
        buffer.getInt();

        if (treeDepth == 0) {
            for (int i = 0; i < entries; i++) {
                long fileBlock = buffer.getInt() & 0xFFFFFFFFL;
                // A leaf that starts past the blocks listed so far gets a hole extent at
                // filesystem block 0 first. For example, with 10 blocks listed and an entry
                // starting at file block 14, a 4-block hole is added.
                if (fileBlock > list.totalLength()) {
                    list.addExtent((int) (fileBlock - list.totalLength()), 0);
                }
                int numBlocks = (buffer.getShort() & 0xFFFF);
                if (buffer.getShort() != 0)
                    throw new IOException("Block > 32bits");

                long fsBlock = buffer.getInt() & 0xFFFFFFFFL;

                list.addExtent(numBlocks, fsBlock);
            }
        } else {
            for (int i = 0; i < entries; i++) {
                long fileBlock = buffer.getInt() & 0xFFFFFFFFL;
                if (fileBlock > list.totalLength()) {
                    int count = (int) (fileBlock - list.totalLength());
                    list.addExtent(count, 0);
                    totalBlocks -= count;
                }
                final int fsBlock = buffer.getInt();
                if (buffer.getShort() != 0)
                    throw new IOException("Block > 32bits");

                buffer.getShort(); // Unused

                ByteBuffer subBlock = ExtXFileSystem.allocateLittleEndian((int) xfs.blockSize2);

                xfs.readFully(subBlock, fsBlock);
                readExtents(list, subBlock, totalBlocks, xfs);
            }
        }

    }

    @SneakyThrows
    public Inode resolve(ExtXFile inode, ExtXFileSystem xfs) throws IOException {
        String target;

        if (content instanceof String) {
            target = (String) content;
        } else {
            ByteBuffer buffer;
            if (size < 0 || size > xfs.blockSize2) {
                throw new IOException("Invalid symlink length: " + size);
            }
            if (size <= 60) {
                // Target stored inline in the inode
                buffer = (ByteBuffer) content;
            } else {
                // Target stored in data blocks
                buffer = ByteBuffer.allocate((int) size);
                ChannelAdapter adapter = new ChannelAdapter(new ExtXDataStream(xfs, this), OpenMode.READ);
                adapter.read(buffer);
            }
            content = target = new String(buffer.array(), 0, (int) size, ExtXFileSystem.UTF8);
        }
        final ExtXFile newTarget = (ExtXFile) FileLookup.find((ExtXFile) inode.parent, target.split("/"));
        if (newTarget == null)
            throw new FileNotFoundException(FileLookup.pathOf(inode) + " -> " + target);
        return newTarget.inode;
    }

    @Override
    public double doubleValue() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        // Object.equals is identity, so the same instance matches before the number comparison.
        if (super.equals(o))
            return true;
        if (o instanceof Inode) {
            Inode inode = (Inode) o;
            return inode.number == number;
        }
        return false;
    }

    @Override
    public float floatValue() {
        return number;
    }

    @Override
    public int hashCode() {
        return number;
    }

    @Override
    public int intValue() {
        return number;
    }

    @Override
    public long longValue() {
        return number;
    }

    @Override
    public String toString() {
        return Integer.toString(number) + ' ' + content;
    }
}
