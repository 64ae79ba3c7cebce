/*
 * Reads an ext-family volume, read-only, from a random-access source. sync must run first: it
 * parses the superblock and the block group descriptors that set the sizes every other method
 * relies on. getInode turns inode numbers into parsed Inode objects using each group's bitmap and
 * inode table, and keeps recent ones in a shared LRU cache. readChildren walks directory records
 * through a file channel, and checkChannelAccess opens file data through ExtXDataStream. Block
 * reads go through readFully, which adds the volume's start offset.
 */
package app.ixtania;

import app.log.LogUtil;

import blockgroup.BlockGroup;

import buffers.ChannelAdapter;
import buffers.SectorDevice;

import fat.AbstractFatFile;
import fat.Bitmap;
import fat.OpenMode;

import media.metadata.ChunkedChannelReader;
import media.metadata.FileChannelReader;

import buffers.RandomAccessSource;

import storage.file.FileNode;
import storage.file.FileSystemType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public final class ExtXFileSystem extends SectorDevice {

    public final static Charset UTF8 = Charset.forName("UTF-8");

    public int inodesCount;
    public int blocksCount;
    public int blocksPerGroup;
    public int inodesPerGroup;
    public int inodesPerBlock;
    public int roCompatFeatures;
    public short inodeSize;
    /**
     * Block size in bytes as a long, set together with blockSize by sync. readFully uses it to
     * turn block numbers into byte offsets.
     */
    public long blockSize2;
    /**
     * Bytes per group descriptor. It stays 32 unless the superblock's incompat flag 0x80 supplies
     * another size.
     */
    public int groupDescSize = 32;
    public int firstDataBlock;
    public BlockGroup[] blockGroups;
    public long volumeId;
    /**
     * Shared by getInode across all groups. LruCache holds at most 64 inodes, and the synchronized
     * wrapper makes each get and put synchronized.
     */
    public final Map inodeCache = Collections.synchronizedMap(new LruCache());

    public static ByteBuffer allocateLittleEndian(final int size) {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer;
    }

    public final Inode getInode(int key) {
        // Inode numbers start at 1, so key - 1 selects the group; with 8192 inodes per group, key
        // 8195 falls in group 1. Numbers past the last group are rejected.
        if(key < 1 || (key - 1) / inodesPerGroup >= blockGroups.length) {
            LogUtil.log(Level.WARNING, "ExtXFileSystem", "Inode out of range: " + key);
            return null;
        }
        int blockGroupId = (key - 1) / inodesPerGroup;
        BlockGroup group = blockGroups[blockGroupId];
        // the group's inode bitmap is read on first use
        synchronized ((Bitmap) group.bitmap) {
            if (((Bitmap) group.bitmap).isEmpty()) {
                // One bit per inode, so 8192 inodes per group need 1024 bytes.
                ByteBuffer bitmapBuffer = ByteBuffer.allocate(((ExtXFileSystem) group.fileSystem).inodesPerGroup / 8);
                bitmapBuffer.order(ByteOrder.LITTLE_ENDIAN);
                ((ExtXFileSystem) group.fileSystem).readFully(bitmapBuffer, group.bitmapBlock);
                ((Bitmap) group.bitmap).load(bitmapBuffer);
            }
        }
        Inode value = (Inode)((ExtXFileSystem) group.fileSystem).inodeCache.get(key);
        if(value == null) {
            ExtXFileSystem groupFileSystem = (ExtXFileSystem) group.fileSystem;
            int groupInodeCount = groupFileSystem.inodesPerGroup;
            int groupFirstIndex = groupInodeCount * blockGroupId + 1;
            int blockInodes = groupFileSystem.inodesPerBlock;
            // Continuing the example with 256-byte inodes in 4096-byte blocks: groupFirstIndex is
            // 8193, id is 2 and inodesPerBlock is 16. Table block 0, holding inodes 8193..8208, is
            // read with count 16. count is smaller only in the last table block of a group whose
            // inodesPerGroup is not a multiple of inodesPerBlock.
            int id = key - groupFirstIndex;
            int inodeBlock = id / blockInodes;
            int firstBlockIndex = blockInodes * inodeBlock;
            int count = Math.min(blockInodes, groupInodeCount - firstBlockIndex);
            LogUtil.log(Level.WARNING, "ExtXFileSystem", "Read inodeBlock: " + group.inodeTableBlock + ": " + inodeBlock);
            ExtXFileSystem readFileSystem = (ExtXFileSystem) group.fileSystem;
            long blockAddress = group.inodeTableBlock + inodeBlock;
            // The buffer holds exactly count inodes, so readFully reads only that part of the
            // table block.
            ByteBuffer inodeBuffer = allocateLittleEndian(readFileSystem.inodeSize * count);
            readFileSystem.readFully(inodeBuffer, blockAddress);
            for(int index = 0; index<count; ++index) {
                int inodeIndex = groupFirstIndex + firstBlockIndex + index;
                // inodes in use are cached as well as the requested one
                if(((Bitmap) group.bitmap).getBit(firstBlockIndex + index) || inodeIndex == key) {
                    // limit and position frame one inode's bytes for the Inode constructor.
                    inodeBuffer.limit((index + 1) * ((ExtXFileSystem) group.fileSystem).inodeSize);
                    inodeBuffer.position(((ExtXFileSystem) group.fileSystem).inodeSize * index);
                    Inode inode = new Inode(inodeIndex, inodeBuffer);
                    ((ExtXFileSystem) group.fileSystem).inodeCache.put(inodeIndex, inode);
                    if(inode.number == key) {
                        value = inode;
                    }
                }
            }
            if(value == null) {
                LogUtil.log(Level.WARNING, "ExtXFileSystem", "Failed to resolve inodeId: " + key + " blockGroupId: " +
                    blockGroupId + " groupFirstIndex: " + groupFirstIndex + " firstBlockIndex: " + firstBlockIndex + " inodes: " + count);
            }
        }
        return value;
    }


    /**
     * Fills the whole buffer starting at the given block and flips it for reading. totalLength
     * serves as the byte offset of the volume within the source; for example, block 3 with
     * 4096-byte blocks reads from 12288 bytes past it. A short read becomes an IOException.
     */
    public final void readFully(ByteBuffer buffer, final long block) {
        try {
            buffer.clear();
            final long offset = totalLength;
            backingSource.read(buffer, blockSize2 * block + offset);
            if(buffer.hasRemaining()) {
                throw new IOException("Failed to read fully: " + block);
            }
            buffer.flip();
        }
        catch (IOException e) {
            // passed on unchanged although not declared
            throw rethrow(e);
        }
    }

    /**
     * The unchecked cast to T lets a checked exception be thrown without a throws clause. The
     * RuntimeException return type only lets callers write throw rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public ExtXFileSystem(int blockSize, long totalLength, RandomAccessSource file) {
        super(blockSize, totalLength, file);
    }

    @Override
    public final FileNode getRoot() {
        // Inode 2 is the root directory in ext file systems.
        Inode entry = getInode(2);
        return new RootDir(this, entry);
    }

    @Override
    public final FileSystemType getVolume() {
        return FileSystemType.EXTX;
    }

    @Override
    public final boolean isReadOnly() {
        return true;
    }

    @Override
    public final void sync() throws IOException {
        // Only one sector is read, so every superblock field used below must lie within sectorSize
        // bytes.
        ByteBuffer buffer = ByteBuffer.allocate(sectorSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // the superblock starts 1024 bytes into the partition
        final long offset = totalLength + 1024;
        backingSource.read(buffer, offset);
        buffer.flip();
        // The first two ints are read relative to the buffer position, at offsets 0 and 4. The
        // other fields use absolute offsets.
        inodesCount = buffer.getInt();
        blocksCount = buffer.getInt();
        firstDataBlock = buffer.getInt(20);
        // The stored value is a shift count: 2 gives 1024 << 2 = 4096 bytes.
        blockSize = (int) (blockSize2 = 1024L << buffer.getInt(24));
        blocksPerGroup = buffer.getInt(32);
        inodesPerGroup = buffer.getInt(40);
        // Only the low byte of the incompat field is read, which is enough to test flag 0x80.
        int incompat = buffer.get(96);
        roCompatFeatures = buffer.getInt(100);
        if((incompat & 0x80) == 0x80) {
            groupDescSize = buffer.get(0xFE);
        }
        int majorVersion = buffer.getInt(76);
        // Revision 0 has fixed 128-byte inodes, while revision 1 stores the inode size at offset
        // 88.
        switch(majorVersion) {
            case 0:
                inodeSize = 128;
                break;
            case 1:
                inodeSize = buffer.getShort(88);
                break;
            default:
                throw new IOException("Unknown ExtX Major Version " + majorVersion);
        }
        // Rejects values that would break the arithmetic below, such as division by a zero group
        // size or inodes larger than a block.
        if(blockSize2 <= 0 || blockSize2 > Integer.MAX_VALUE || blocksPerGroup <= 0 || inodesPerGroup <= 0
                || inodeSize <= 0 || inodeSize > blockSize2 || groupDescSize < 32) {
            throw new IOException("Invalid ExtX superblock");
        }
        LogUtil.log(Level.FINE, "ExtXFileSystem", "Inodes: " + inodesCount + " Blocks: " +
                blocksCount + " GroupInodes: " + this.inodesPerGroup + " BlockSize: " + blockSize2 +
                " InodeSize: " + inodeSize + " Incompat: " + Integer.toHexString(incompat) +
                " ROCompat: " + Integer.toHexString(roCompatFeatures));

        // For example, 4096-byte blocks and 256-byte inodes give 16 inodes per block.
        inodesPerBlock = (int)blockSize2 / inodeSize;
        // With 1024-byte blocks the superblock fills block 1, so the descriptor table starts at
        // block 2. With larger blocks the superblock sits in block 0 and the table starts at block
        // 1.
        int bgdtBlock =  blockSize2 == 1024 ? 2 : 1;
        // Rounds up: 100000 blocks at 32768 per group give 4 groups. The check that follows keeps
        // the descriptor buffer size within an int.
        long groupTotal = ((long) blocksCount + blocksPerGroup - 1) / blocksPerGroup;
        if(groupTotal <= 0 || groupTotal * groupDescSize > Integer.MAX_VALUE) {
            throw new IOException("Invalid ExtX block group count " + groupTotal);
        }
        int groupCount = (int) groupTotal;
        blockGroups = new BlockGroup[groupCount];
        ByteBuffer groupBuffer = allocateLittleEndian(groupCount * groupDescSize);
        // All descriptors are read in one call, which spans as many consecutive blocks as the
        // buffer needs.
        readFully(groupBuffer, bgdtBlock + 0);
        for(int index = 0; index<groupCount; ++index) {
            groupBuffer.position(groupDescSize * index);
            blockGroups[index] = new BlockGroup(this, groupBuffer);
        }
        // Folds the 16 bytes at offset 104 into one 64-bit id by XOR-ing their two halves.
        volumeId = buffer.getLong(104) ^ buffer.getLong(112);
        int nameLength = 0;
        byte[] name = buffer.array();
        // The label is up to 16 bytes at offset 120 and ends at the first zero byte.
        while(nameLength<16 && name[120+nameLength] != 0) {
            ++nameLength;
        }
        label = new String(name, 120, nameLength, UTF8);
    }

    @Override
    public final boolean isOpen() {
        return true;
    }

    @Override
    public final AbstractFatFile createChild(AbstractFatFile parent, String entryName) {
        // Children created by name have no inode, so ExtXFile falls back to name-based values.
        return new ExtXFile(this, parent, null, entryName);
    }

    @Override
    @lombok.SneakyThrows
    public final FileChannel checkChannelAccess(AbstractFatFile file, OpenMode mode) {
        // The superclass check runs first. A link is then replaced by its target before the stream
        // is built, and the channel is opened as READ whatever mode was asked for.
        super.checkChannelAccess(file, mode);
        ExtXFile xFile = (ExtXFile) file;
        Inode inode = xFile.inode;
        boolean isLink = (inode.mode & 0xFFFFA000) == 0xFFFFA000;
        if(isLink) {
            inode = inode.resolve(xFile, this);
        }
        return new ChannelAdapter(new ExtXDataStream(this, inode), OpenMode.READ);
    }

    @Override
    public final long getFreeSpace() {
        return 0;
    }

    @Override
    public final long getTotalSpace() {
        return 0;
    }

    @Override
    public final AbstractFatFile[] readChildren(AbstractFatFile file) {
        // Directory data is read through the directory's own file channel, in block-sized chunks.
        ChunkedChannelReader reader = new FileChannelReader(file, blockSize);

        reader.seek(0);
        ByteBuffer buffer = reader.buffer;
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        List entries = new ArrayList();
        // Each record starts with a 4-byte inode number and a 2-byte record length, followed by a
        // 1-byte name length, a 1-byte file type and the name.
        while( reader.ensureAvailable(8)) {
            int inodeNumber = buffer.getInt();
            int nodeSize = buffer.getShort() & 0xFFFF;
            // Inode 0 is an unused entry (a deleted name, a block's checksum tail, an htree index
            // block): it is skipped, and only an empty record ends the listing.
            if(nodeSize == 0) {
                break;
            }
            // next is the start of the following record. Six header bytes have been read, so a
            // record at 0 with length 12 gives 6 + 12 - 6 = 12.
            int next = buffer.position() + nodeSize - 2 - 2 - 1 - 1;
            // The rest of the record must fit in the buffer; a truncated record ends the listing.
            if(reader.ensureAvailable(nodeSize - 2 - 2 - 1 - 1)) {
                int len = buffer.get() & 0xFF;
                // file type, not used
                buffer.get();

                String name;

                byte[] s = buffer.array();
                int offset = buffer.position();
                // names made only of dots ("." and "..") are skipped
                boolean nameFiltered = true;
                // A zero-length name leaves nameFiltered true, so it is skipped as well.
                for (int i = offset; i < offset + len; i++) {
                    if(s[i] != (byte) 46){
                        nameFiltered = false;
                        break;
                    }
                }
                if(!nameFiltered && inodeNumber != 0) {
                    name = new String(s, offset, len, UTF8);
                    final Inode inode = getInode(inodeNumber);
                    ExtXFile entry = new ExtXFile(this, file, inode, name);
                    entries.add(entry);
                }
                buffer.position(next);
            }
            else {
                break;
            }
        }
        return (ExtXFile[])entries.toArray(new ExtXFile[entries.size()]);
    }
}
