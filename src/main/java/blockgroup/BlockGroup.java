package blockgroup;

import app.ixtania.ExtXFileSystem;
import fat.Bitmap;

import java.nio.ByteBuffer;

/**
 * One ext block group descriptor (32 bytes, or 64 with the 64-bit feature): where the group's inode
 * bitmap and inode table are, and the inode bitmap once loaded.
 */
public final class BlockGroup {
    public final Object fileSystem;
    public final Object bitmap = new Bitmap();
    public final long bitmapBlock;
    public final long inodeTableBlock;

    public BlockGroup(ExtXFileSystem fileSystem, ByteBuffer descriptor) {
        this.fileSystem = fileSystem;
        int at = descriptor.position();
        long bitmapLow = descriptor.getInt(at + 4) & 0xFFFFFFFFL;
        long tableLow = descriptor.getInt(at + 8) & 0xFFFFFFFFL;
        if (fileSystem.groupDescSize >= 64) {
            bitmapLow |= (descriptor.getInt(at + 0x24) & 0xFFFFFFFFL) << 32;
            tableLow |= (descriptor.getInt(at + 0x28) & 0xFFFFFFFFL) << 32;
        }
        this.bitmapBlock = bitmapLow;
        this.inodeTableBlock = tableLow;
    }
}
