/*
 * Exposes one logical unit of a USB mass storage interface as a byte-addressed random-access
 * source, turning byte reads and writes at any offset into block-aligned read and write commands.
 * read and writeTo both clamp the request to the unit's capacity and split it into chunks of at
 * most maxIoSize. For each chunk they use one of three paths: a direct transfer to or from the
 * caller's buffer, a staged copy through ioBuffer, or a scatter/gather transfer over up to three
 * buffers when partial blocks sit at either end. Writes that cover part of a block first read that
 * block, so its untouched bytes go back unchanged. All I/O holds the storage object's lock, and
 * the device closes the storage when it is the last of the storage's listeners to close.
 */
package scsi;

import app.log.LogUtil;
import buffers.RandomAccessSource;
import buffers.SourceListener;
import com.lorsalor.usb.mass.LogicalUnitInfo;
import com.lorsalor.usb.mass.MassStorageInterface;
import fat.OpenMode;
import lombok.SneakyThrows;
import usb.transfer.CommandBlock;
import usb.transfer.UsbDriver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public final class MassBlockDevice implements RandomAccessSource, SourceListener {

    public final MassStorageInterface storage;
    public final LogicalUnitInfo unitInfo;
    /**
     * The shift and mask fields below only work when blockSize is a power of two; the constructor
     * rejects only values of zero or less.
     */
    public final int blockSize;
    public final int blockShift;
    public final int blockMask;
    public final int alignMask;
    public final int maxIoSize;
    public final int bufferSize;
    public final int negBufferSize;
    public final ByteBuffer ioBuffer;
    public final ByteBuffer blockBuffer;
    public final ArrayList pendingBuffers = new ArrayList<>(3);
    public final long capacityBytes;
    public final LbaCommand readCommand;
    public final LbaCommand writeCommand;
    public long protectedLimit;

    public SourceListener parent;

    public MassBlockDevice(MassStorageInterface storage, LogicalUnitInfo unitInfo) {
        this.storage = storage;
        this.unitInfo = unitInfo;
        this.blockSize = unitInfo.getBlockSize();
        if (blockSize <= 0) {
            throw new IllegalArgumentException();
        }
        // Floor of log2 of the block size: 512 has 22 leading zeros, giving 9, so a byte offset
        // shifted right by 9 is its block number.
        this.blockShift = 31 - Integer.numberOfLeadingZeros(blockSize);
        this.blockMask = blockSize - 1;
        // Clears the in-block bits; (x + blockMask) & alignMask rounds x up to a whole block, so
        // 588 becomes 1024 with 512-byte blocks.
        this.alignMask = ~blockMask;
        // Caps the bytes sent in one command; every chunk in read and writeTo is at most this
        // size.
        this.maxIoSize = storage.getInterfaceIndex() == 1024 ? 512 * 1024 : 64 * 1024;
        LogUtil.log(Level.INFO, "Mass", "Max IO: " + maxIoSize);
        // Capacity of ioBuffer and blockBuffer, the staging buffers used for partial blocks.
        this.bufferSize = Math.max(storage.getInterfaceIndex(), blockSize);//at least one packet
        // Used as a mask that rounds down to a multiple of bufferSize when that is a power of two,
        // so 1536 & -1024 gives 1024.
        this.negBufferSize = -bufferSize;
        boolean direct = storage.usesDirectBuffers();
        this.ioBuffer = UsbDriver.allocBuffer(bufferSize, direct);
        this.blockBuffer = UsbDriver.allocBuffer(bufferSize, direct);
        // For example, last block 2047 with 512-byte blocks gives 1048576 bytes, the bound that
        // read and writeTo clamp against.
        this.capacityBytes = (unitInfo.getLastBlock() + 1) * unitInfo.getBlockSize();
        // A last block beyond the 32-bit range selects the 16-byte command forms; otherwise the
        // 10-byte forms are used.
        if (unitInfo.getLastBlock() > 0xFFFFFFFFL) {
            this.readCommand = new Read16Command(unitInfo.lun, blockShift);
            this.writeCommand = new Write16Command(unitInfo.lun, blockShift);
        } else {
            this.readCommand = new Read10Command(unitInfo.lun, blockShift);
            this.writeCommand = new Write10Command(unitInfo.lun, blockShift);
        }
        // The contains check keeps the device in the list at most once, so the single remove in
        // close matches the single add.
        CopyOnWriteArrayList<SourceListener> listeners = storage.listeners;
        if (!listeners.contains(this)) {
            listeners.add(this);
        }
    }

    @Override
    public void close() {
        // The parent is detached before it is notified, so later onChanged calls from the storage
        // no longer reach it.
        SourceListener parent = this.parent;
        this.parent = null;
        if(parent != null){
            parent.onChanged();
        }
        CopyOnWriteArrayList<SourceListener> listeners = storage.listeners;
        listeners.remove(this);
        // The shared storage is closed only once no device remains registered on it.
        if(listeners.isEmpty()){
            storage.close();
        }
    }

    @Override
    public boolean isReadOnly() {
        return storage.usesDirectBuffers();
    }

    @Override
    public CommandBlock getMetadata() {
        CommandBlock block = new CommandBlock(storage.registry.device);
        block.setInterfaceId(storage.usbInterface.getId());
        block.setLun(unitInfo.lun);
        return block;
    }

    @Override
    public void onChanged() {
        SourceListener parent = this.parent;
        if(parent != null){
            parent.onChanged();
        }
    }

    @Override
    public void setListener(SourceListener parent) {
        this.parent = parent;
    }

    @SneakyThrows
    @Override
    public int writeTo(ByteBuffer src, long sourcePosition, OpenMode mode) {
        // Locking the storage serialises every device sharing it, and with it the reuse of
        // ioBuffer, blockBuffer, pendingBuffers and the command objects.
        synchronized (storage) {
            final int bufferPosition = src.position();
            int limit = src.limit();
            int bufferLength = limit - bufferPosition;
            // Work on a duplicate so src keeps its position and limit until the final update; only
            // its position changes.
            ByteBuffer buffer = src.duplicate();
            // Clamps to the device end: capacity 1048576, position 1048000 and 1000 bytes leave
            // 576 bytes. A start at or past the end returns -1.
            if (bufferLength + sourcePosition > capacityBytes) {
                if (sourcePosition >= capacityBytes) {
                    return -1;
                }
                limit = (int) (capacityBytes - sourcePosition) + bufferPosition;
                bufferLength = limit - bufferPosition;
                buffer.limit(limit);
            }
            // Example with 512-byte blocks, position 1000 and 100 bytes: headOffset 488, size 588,
            // not aligned, rounded to 1024, lba 2, startLba 1.
            int headOffset = (int) sourcePosition & blockMask;//modulo block size , ie mask
            int size = bufferLength + headOffset;
            boolean bufferNotAligned = (size & blockMask) != 0;
            size = size + blockMask & alignMask;
            int lba = size >>> blockShift;
            long startLba = sourcePosition >>> blockShift;
            switch (mode) {
                case READ:
                    throw new IOException("Attempted to write with read only access.");
                case WRITE:
                    // protectedLimit is a block count set by truncate. A WRITE is refused when
                    // startLba plus the block count falls below it, and a WRITE_SYSTEM is
                    // refused when it starts at or above it.
                    if (startLba + lba < protectedLimit) {
                        throw new IOException("Attempted to write to system area without access. 0x" + Long.toHexString(startLba) + " 0x" + Integer.toHexString(lba) + " 0x" + Long.toHexString(protectedLimit));
                    }
                    break;
                case WRITE_SYSTEM:
                    if (startLba >= protectedLimit) {
                        throw new IOException("System attempted to write to data area");
                    }
                    break;
            }
            int chunkSize;
            // Each pass writes chunkSize bytes at startLba; only the last chunk can end in a
            // partial block.
            for (; size > 0; size -= chunkSize) {
                chunkSize = maxIoSize;
                // -2147483648L means the chunk has no partial block at its end
                long startBlockRmw = -2147483648L;
                if (size <= maxIoSize) {
                    chunkSize = size;
                    if (bufferNotAligned) {
                        // Marks the chunk's last block for read-modify-write; for startLba 1 and a
                        // 1024-byte chunk that is block 2.
                        startBlockRmw = startLba + (size >>> blockShift) - 1;
                    }
                }
                if (headOffset == 0 && startBlockRmw == -2147483648L) {
                    // block aligned, write straight from the caller's buffer
                    buffer.limit(buffer.position() + chunkSize);
                    writeCommand.encode(chunkSize, startLba);
                    storage.sendCommand(writeCommand, buffer);
                    buffer.limit(limit);
                } else if (chunkSize <= bufferSize) {
                    // read the partial blocks, merge the data in and write the whole chunk
                    int readPosition;
                    int readLength;
                    int readLimit;
                    if (headOffset != 0) {
                        if (startBlockRmw == -2147483648L) {
                            readLimit = blockSize;
                        } else {
                            readLimit = chunkSize;
                        }
                        startBlockRmw = startLba;
                        readLength = readLimit;
                        readPosition = 0;
                    } else {
                        readLength = blockSize;
                        readPosition = chunkSize - readLength;
                        readLimit = chunkSize;
                    }
                    ioBuffer.limit(readLimit);
                    ioBuffer.position(readPosition);
                    readCommand.encode(readLength, startBlockRmw);
                    storage.sendCommand(readCommand, ioBuffer);
                    // The caller's bytes are copied in from headOffset, so only the bytes being
                    // written change and the rest keep what was read from disk.
                    ioBuffer.limit(buffer.remaining() + headOffset);
                    ioBuffer.position(headOffset);
                    ioBuffer.put(buffer);
                    ioBuffer.clear();
                    ioBuffer.limit(chunkSize);
                    writeCommand.encode(chunkSize, startLba);
                    storage.sendCommand(writeCommand, ioBuffer);
                } else {
                    // Gather write: an optional head buffer, a direct slice of the caller's data
                    // and an optional tail buffer go out under one write command.
                    int remaining;
                    if (startBlockRmw == -2147483648L) {
                        remaining = chunkSize;
                    } else {
                        // The last block travels in blockBuffer, so it is left out of the count
                        // here.
                        remaining = chunkSize - blockSize;
                    }
                    pendingBuffers.clear();
                    //first read partial block
                    if (headOffset > 0) {
                        // Only the first block is read. The caller's data fills ioBuffer from
                        // headOffset to its end, and headOffset becomes 0 so later chunks take the
                        // direct path.
                        ioBuffer.clear();
                        ioBuffer.limit(blockSize);
                        readCommand.encode(blockSize, startLba);
                        storage.sendCommand(readCommand, ioBuffer);
                        ioBuffer.clear();
                        ioBuffer.position(headOffset);
                        buffer.limit(buffer.position() + ioBuffer.remaining());
                        ioBuffer.put(buffer);
                        buffer.limit(limit);
                        ioBuffer.clear();
                        pendingBuffers.add(ioBuffer);
                        remaining -= bufferSize;
                        headOffset = 0;
                    }
                    int writeSize = remaining;
                    if (startBlockRmw != -2147483648L) {
                        // Rounding down to a multiple of bufferSize leaves fewer than bufferSize
                        // bytes, which together with the last block fit in blockBuffer.
                        writeSize &= negBufferSize;
                    }
                    if (writeSize > 0) {
                        ByteBuffer sendBuffer = buffer.duplicate();
                        final int pos = buffer.position() + writeSize;
                        sendBuffer.limit(pos);
                        buffer.position(pos);
                        pendingBuffers.add(sendBuffer);
                        remaining -= writeSize;
                    }
                    // read the last partial block and put the rest of the data in front of it
                    if (startBlockRmw != -2147483648L) {
                        // With 512 bytes left and 512-byte blocks, the last block is read into
                        // bytes 512 to 1024. The caller's remaining bytes are then copied from 0,
                        // covering the full block and the front of the last one.
                        int tailLimit = remaining + blockSize;
                        blockBuffer.limit(tailLimit);
                        blockBuffer.position(tailLimit - blockSize);
                        readCommand.encode(blockSize, startBlockRmw);
                        storage.sendCommand(readCommand, blockBuffer);
                        blockBuffer.clear();
                        blockBuffer.put(buffer);
                        blockBuffer.clear();
                        blockBuffer.limit(tailLimit);
                        pendingBuffers.add(blockBuffer);
                    }
                    writeCommand.encode(chunkSize, startLba);
                    // Marks record each buffer's current start before the transfer.
                    ByteBuffer[] buffers = (ByteBuffer[]) pendingBuffers.toArray(MassStorageInterface.emptyBuffers);
                    for (ByteBuffer pending : buffers) {
                        pending.mark();
                    }
                    storage.transfer(writeCommand, buffers, 3);
                    pendingBuffers.clear();
                }
                startLba += chunkSize >>> blockShift;
            }
            // The src position advances by the bytes consumed, which may be fewer than asked when
            // the request was clamped.
            src.position(buffer.position());
            return src.position() - bufferPosition;
        }
    }

    @Override
    public int getBlockSize() {
        return maxIoSize;
    }

    @Override
    public void truncate(long size) {
        // Converts a byte size to a block count for the WRITE and WRITE_SYSTEM checks. For
        // example, 1048576 bytes with 512-byte blocks gives 2048.
        this.protectedLimit = size >>> blockShift;
    }

    @SneakyThrows
    @Override
    public int read(ByteBuffer dst, long position) {
        synchronized (storage) {
            final int bufferPosition = dst.position();
            int limit = dst.limit();
            int length = limit - bufferPosition;
            ByteBuffer buffer = dst.duplicate();
            // Same capacity clamp as writeTo, returning -1 when the start is at or past the end.
            if (length + position > capacityBytes) {
                if (position >= capacityBytes) {
                    return -1;
                }
                limit = (int) (capacityBytes - position) + bufferPosition;
                length = limit - bufferPosition;
                buffer.limit(limit);
            }
            // Same rounding as writeTo: the chunked range covers whole blocks from the block
            // holding position.
            int headOffset = (int) position & blockMask;//modulo block size , ie mask
            int size = length + headOffset;
            boolean bufferNotAligned = (size & blockMask) != 0;
            size = size + blockMask & alignMask;
            long startLba = position >>> blockShift;
            int chunkSize;
            for (; size > 0; size -= chunkSize) {
                chunkSize = maxIoSize;
                // only the last chunk can end in a partial block
                boolean chunkNotAligned;
                if (size > chunkSize) {
                    chunkNotAligned = false;
                } else {
                    chunkSize = size;
                    chunkNotAligned = bufferNotAligned;
                }
                readCommand.encode(chunkSize, startLba);
                if (headOffset == 0 && !chunkNotAligned) {
                    buffer.limit(buffer.position() + chunkSize);
                    storage.sendCommand(readCommand, buffer);
                    buffer.limit(limit);
                } else if (chunkSize <= bufferSize) {
                    ioBuffer.rewind();
                    ioBuffer.limit(chunkSize);
                    storage.sendCommand(readCommand, ioBuffer);
                    ioBuffer.position(headOffset);
                    ioBuffer.limit(buffer.remaining() + headOffset);
                    buffer.put(ioBuffer);
                } else {
                    // Scatter read into the same three kinds of buffer as the gather write.
                    pendingBuffers.clear();
                    int readSize;
                    if (chunkNotAligned) {
                        readSize = chunkSize - blockSize;
                    } else {
                        readSize = chunkSize;
                    }
                    ByteBuffer overflowBuffer;
                    // ioBuffer receives the chunk's first bufferSize bytes. overflowBuffer is the
                    // caller's next bufferSize minus headOffset bytes, filled from ioBuffer after
                    // the transfer. The caller's buffer skips past them so the direct part lands
                    // after.
                    if (headOffset != 0) {
                        ioBuffer.clear();
                        overflowBuffer = buffer.duplicate();
                        int pos = buffer.position() + bufferSize - headOffset;
                        buffer.position(pos);
                        overflowBuffer.limit(pos);
                        pendingBuffers.add(ioBuffer);
                        readSize -= bufferSize;
                    } else {
                        overflowBuffer = null;
                    }
                    int directSize;
                    if (chunkNotAligned) {
                        // Rounded down so that the leftover full blocks plus the last partial
                        // block fit in blockBuffer.
                        directSize = negBufferSize & readSize;
                    } else {
                        directSize = readSize;
                    }
                    if (directSize > 0) {
                        buffer.limit(buffer.position() + directSize);
                        pendingBuffers.add(buffer);
                        readSize -= directSize;
                    }
                    if (chunkNotAligned) {
                        // blockBuffer takes the leftover full blocks and the last partial block,
                        // of which only the requested bytes are copied out.
                        blockBuffer.rewind();
                        blockBuffer.limit(readSize + blockSize);
                        pendingBuffers.add(blockBuffer);
                    }
                    ByteBuffer[] buffers = (ByteBuffer[]) pendingBuffers.toArray(MassStorageInterface.emptyBuffers);
                    for (ByteBuffer pending : buffers) {
                        pending.mark();
                    }
                    storage.transfer(readCommand, buffers, 3);
                    if (directSize > 0) {
                        // Restores the caller's limit, narrowed above so the direct part received
                        // exactly directSize bytes.
                        buffer.limit(limit);
                    }
                    if (overflowBuffer != null) {//copy the first block's data after the head offset into the caller's buffer
                        ioBuffer.rewind();
                        ioBuffer.position(headOffset);
                        overflowBuffer.put(ioBuffer);
                        headOffset = 0;
                    }
                    if (chunkNotAligned) {
                        blockBuffer.rewind();
                        // Copies only up to the clamped limit, dropping the unrequested bytes of
                        // the last block.
                        blockBuffer.limit(limit - buffer.position());
                        buffer.put(blockBuffer);
                    }
                    pendingBuffers.clear();
                }
                startLba += chunkSize >>> blockShift;
            }
            // Returns the bytes delivered and advances dst by the same amount.
            dst.position(buffer.position());
            return dst.position() - bufferPosition;
        }
    }

    @Override
    public long size() {
        return capacityBytes;
    }

}
