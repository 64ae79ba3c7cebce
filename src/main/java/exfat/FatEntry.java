/*
 * Represents one entry of a FAT-family directory and keeps its on-disk entry set in step with the
 * in-memory object. statusBits carries the entry's byte offset inside the parent directory plus
 * pending-change flags; setAttributes, FatEntryOutputStream and writeEntries set those bits, and
 * commit either writes a new entry set into free slots or rewrites the existing one, then clears
 * all flags. Delete, rename and commit each lock the parent, reread the entry set at the stored
 * offset and check it still matches before writing, then update the volume's child cache.
 * Subclasses supply name encoding, slot clearing and attribute tests.
 */
package exfat;

import buffers.SectorDevice;
import fat.AbstractFatFile;
import fat.FatFileSystem;
import fat.CacheKey;
import fat.ClusterRun;
import fat.CorruptionException;
import fat.ExtentList;
import fat.FileRoot;
import fat.PathKey;
import lombok.SneakyThrows;
import storage.file.FileLookup;
import storage.file.FileNode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public abstract class FatEntry extends AbstractFatFile {
  /**
   * Shared and mutable, so readDosTime synchronizes on it for the whole set-and-read sequence.
   */
  public static final Calendar CALENDAR = Calendar.getInstance();
  // High four bits hold state flags, the low 28 bits the entry offset in the parent directory
  public int statusBits;
  public String entryName;
  /**
   * When zero, getCachedLength falls back to the first extent's start; when nonzero it serves as
   * the id and makes equals ignore parent and offset.
   */
  public int cachedLength;
  /**
   * Cluster extents of the entry; null until loaded, which delete does on demand before it may
   * free them.
   */
  public ExtentList attributes;

  public FatEntry(AbstractFatFile parent, int statusBits, ExFatVolume fileSystem, long inode) {
    super(fileSystem, parent, inode);
    this.statusBits = statusBits;
  }

  /**
   * Zero is written as four zero bytes rather than converted; any other value is broken down in
   * the default time zone.
   */
  public static void putDosTime(ByteBuffer buffer, long time) {
    if (time == 0) {
      buffer.putInt(0);
    } else {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time);
      putDosDateTime(buffer, calendar);
    }
  }

  /**
   * Packs hours, minutes and half-seconds into one short and year, month and day into another,
   * e.g. 13:45:30 gives (13<<11)|(45<<5)|15 = 28079. Odd seconds are lost, and only years 1980 to
   * 2107 fit the seven-bit year field.
   */
  public static void putDosDateTime(ByteBuffer buffer, Calendar calendar) {
    int seconds = calendar.get(Calendar.SECOND);
    int minutes = calendar.get(Calendar.MINUTE);
    int hours = calendar.get(Calendar.HOUR_OF_DAY);
    int time = (hours << 11) | (minutes << 5) | (seconds / 2);
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    int month = calendar.get(Calendar.MONTH);
    int year = calendar.get(Calendar.YEAR);
    // Calendar months start at 0, so one is added here and subtracted again in readDosTime.
    int date = ((year - 1980) << 9) | ((month + 1) << 5) | day;
    buffer.putShort((short) time);
    buffer.putShort((short) date);
  }

  /**
   * Reverses putDosDateTime: both shorts are masked to unsigned before the fields are unpacked,
   * and seconds come back doubled, so results always fall on even seconds.
   */
  public static long readDosTime(int offset, ByteBuffer buffer) {
    int time = buffer.getShort(offset) & 0xFFFF;
    int date = buffer.getShort(offset + 2) & 0xFFFF;
    synchronized (CALENDAR) {
      CALENDAR.set((date >> 9) + 1980, ((date & 0x01FF) >> 5) - 1, (date & 0x001F), time >> 11, (time & 0x07FF) >> 5, (time & 0x001F) * 2);
      // Without this, milliseconds left from an earlier use of the shared calendar would leak into
      // the result.
      CALENDAR.set(Calendar.MILLISECOND, 0);
      return CALENDAR.getTimeInMillis();
    }
  }

  // Current time truncated to DOS precision
  public static long currentDosTime() {
    ByteBuffer buffer = ByteBuffer.allocate(4);
    putDosTime(buffer, System.currentTimeMillis());
    buffer.clear();
    return FatEntry.readDosTime(0, buffer);
  }

  @Override
  public boolean isSkippedInListings() {
    String name = getName();
    return (".".equals(name) || "..".equals(name));
  }

  @Override
  public void delete() {
    delete(true);
  }

  @Override
  public final boolean hasPermission(int access) {
    // Access value 4 is granted for every entry; any other value is decided by the superclass.
    return access == 4 || super.hasPermission(access);
  }

  @Override
  public final FatFileSystem getFileSystem() {
    return (ExFatVolume) fileSystem;
  }

  @Override
  public final AbstractFatFile getParentFile() {
    return (FatEntry) parent;
  }

  @Override
  public Object getCacheKey() {
    // An entry with no cluster has no number to key on, so it is keyed by its parent's key plus
    // its name.
    if (cachedLength == 0) {
      return new PathKey(((FatEntry) parent).getKey(), getName());
    } else {
      return super.getCacheKey();
    }
  }

  public abstract void flushEntry();

  @SneakyThrows
  public final void commit() {
    // Nothing happens unless one of the four flag bits is set.
    if ((statusBits & 0xF0000000) != 0) {
      if (!exists()) {
		synchronized (fileSystem.acquireLock(parent)) {
			try {
				FileChannel channel = parent.openWriteChannel();
				ByteBuffer buffer = encodeName(entryName);
				if ((statusBits & 0x10000000) == 0) {
					length = currentDosTime();
				}
				// writeEntries stores the chosen slot offset in statusBits, which also clears the
				// 0x80000000 not-exists flag.
				writeEntries(buffer, channel, (ExFatVolume) fileSystem);
				final FatEntry parentFatEntry = (FatEntry) parent;
				parentFatEntry.fileSystem.addCacheChild(parentFatEntry, this);
				channel.close();
			} finally {
				fileSystem.releaseLock(parent);
			}
		}
      } else {
        // Bit 0x20000000, set by shrinking, flushing or setAttributes, is handed to writeBuffer as
        // fromFS.
        boolean wasRenamed = (statusBits & 0x20000000) == 0x20000000;
        // FileRoot has no entry in a parent directory to rewrite.
        if (!(this instanceof FileRoot)) {
			synchronized (fileSystem.acquireLock(parent)) {
				try {
					FileChannel channel = ((FatEntry) parent).openWriteChannel();
					ByteBuffer buffer = readBuffer(channel);
					FileNode entry = ((ExFatVolume) fileSystem).parseEntry(parent, buffer.slice(), getOffset());
					// Guards against a stale offset: if the slot now holds another name, nothing
					// is written.
					if (!entry.getName().equals(getName())) {
						channel.close();
						throw new IOException("Directory Consistency Check Failed: " + entry.getName() + " != " + getName());
					}
					writeBuffer(buffer, wasRenamed);
					channel.write(buffer, getOffset());
					channel.close();
				} finally {
					fileSystem.releaseLock(parent);
				}
			}
        }
      }
      // Drops every flag and keeps only the offset, so a second commit with no new changes does
      // nothing.
      statusBits = getOffset();
      ExFatVolume fileFS = (ExFatVolume) fileSystem;
      WeakHashMap canonicalNodes = fileFS.canonicalNodes;
      if (canonicalNodes != null) {
        canonicalNodes.remove(this);
      }
      if (!(this instanceof FileRoot)) {
        final FatEntry parentFatEntry = (FatEntry) parent;
        CacheKey parentKey = new CacheKey(parentFatEntry.getKey());
        ConcurrentSkipListMap childCache = fileFS.childCache;
        // Another cached instance with the same name gets this entry's flags, cluster and extents,
        // so it does not keep a stale offset.
        AbstractFatFile[] cache = (AbstractFatFile[]) childCache.get(parentKey);
        if (cache != null) {
          childCache.put(parentKey, cache);
        }
        if (cache != null) {
          int idx = FileLookup.indexOfChild(cache, getName(), fileFS.isOpen());
          if (idx != -1) {
            FatEntry newEntry = (FatEntry) cache[idx];
            if (newEntry != null) {
              newEntry.copyStateFrom(this);
            }
          }
        }
      }
    }
  }

  public abstract void transferTo(FatEntry entry);

  public abstract ByteBuffer encodeName(String name);

  @SneakyThrows
  public final void delete(boolean freeChain) {
    if (!exists()) {
      throw new FileNotFoundException(getName());
    }
		synchronized (fileSystem.acquireLock(parent)) {
			try {
				if (attributes == null) {
					ExFatVolume fileFS = (ExFatVolume) fileSystem;
					FatStore driver = fileFS.driver;
					ExtentList attrs = driver.getAttributes(this);
					setAttributes(attrs);
				}
				FileChannel channel = parent.openWriteChannel();
				ByteBuffer buffer = readBuffer(channel);
				ExFatVolume fileFS = (ExFatVolume) fileSystem;
				FileNode entry = fileFS.parseEntry(parent, buffer.slice(), getOffset());
				// On mismatch the raw entry set is dumped as two-digit hex, e.g. byte 0x05 becomes
				// "05 ".
				if (!equals(entry)) {
					byte[] bytes = buffer.array();
					int limit = buffer.limit();
					StringBuilder hex = new StringBuilder(limit * 3);
					for (int i = 0; i < limit; i++) {
						String digits = Integer.toHexString(bytes[i] & 0xFF);
						if (digits.length() == 1) {
							hex.append('0');
						}
						hex.append(digits);
						hex.append(' ');
					}
					channel.close();
					throw new IOException("Delete sync check failed: " + FileLookup.pathOf(FatEntry.this) + " " + hex);
				}
				// A folder that keeps its chain (moved) keeps its children too.
				if (freeChain && isDirectory() && listFiles(null).length > 0) {
					channel.close();
					throw new IOException("Directory has children");
				}
				// The buffer spans the whole entry set, so every 32-byte slot of it is cleared.
				for (int offset = 0; offset < buffer.limit(); offset += 32) {
					clearSlot(offset, buffer);
				}
				channel.write(buffer, getOffset());
				channel.close();
				fileFS.removeCacheChild(parent, FatEntry.this);
				if (freeChain) {
					fileFS.freeChain(attributes);
				}
				flushEntry();
			} finally {
				fileSystem.releaseLock(parent);
			}
		}
  }

  /**
   * Reads exactly nameLength(entryName) bytes at the entry's offset in little-endian order; a read
   * of zero or fewer bytes means nothing is there and raises FileNotFoundException.
   */
  public ByteBuffer readBuffer(FileChannel channel) throws IOException {
    ByteBuffer buffer = ByteBuffer.allocate(nameLength(entryName));
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    if (channel.read(buffer, getOffset()) > 0) {
      buffer.flip();
    } else {
      throw new FileNotFoundException(FileLookup.pathOf(FatEntry.this));
    }
    return buffer;
  }

  public final int getCachedLength() {
    // With no cached value, the start cluster of the first extent is used, or 0 for an empty
    // extent list.
    if (cachedLength == 0 && attributes != null) {
      ClusterRun[] extents = attributes.extents;
      return (int) (extents.length == 0 ? 0L : extents[0].getStart());
    } else {
      return cachedLength;
    }
  }

  public final int getOffset() {
    // The low 28 bits; the four flag bits above are masked off.
    return statusBits & 0x0FFFFFFF;
  }

  public abstract int nameLength(String name);

  public abstract boolean hasAttribute(byte attr);

  @Override
  public long getId() {
    // Prefers the cluster number; cluster-less entries on disk combine offset and parent cluster,
    // e.g. offset 0x40 under cluster 5 gives (0x40<<27)|5 = 0x200000005.
    int length = getCachedLength();
    if (length == 0) {
      if (exists()) {
        int parentLength = ((FatEntry) parent).getCachedLength();
        return (((long) getOffset()) << 27) | parentLength;
      } else {
        // Entries not yet on disk have no location, so name hash and inode are mixed instead.
        return (((long) getName().hashCode()) << 31) ^ inode;
      }
    } else {
      return length;
    }
  }

  public abstract boolean isAttributeSet(byte attr);

  @Override
  public boolean isDirectory() {
    return hasAttribute((byte) 0x10);
  }

  public abstract boolean isDirty();

  public abstract void clearSlot(int offset, ByteBuffer buffer);

  public final void setAttributes(ExtentList attributes) {
    // Going from an empty extent list to a different, non-empty one sets both 0x20000000 and
    // 0x40000000; a first assignment from null sets nothing.
    if (this.attributes != null && !attributes.equals(this.attributes) && this.attributes.extents.length == 0 && attributes.extents.length != 0) {
      statusBits |= 0x60000000;
    }
    this.attributes = attributes;
  }
  
  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof FatEntry)) {
      return false;
    } else {
      final FatEntry entry = (FatEntry) o;
      if (o == this) {
        return true;
      } else if (!exists()) {
        // An entry not on disk is matched by full path, ignoring case.
        return FileLookup.pathOf(this).equalsIgnoreCase(FileLookup.pathOf(entry));
      } else if (entry.cachedLength != cachedLength || entry.fileSystem != fileSystem) {
        return false;
      } else if (cachedLength == 0) {
        // Without a cluster, identity is the parent plus the slot offset.
        return entry.parent.equals(parent) && entry.getOffset() == getOffset();
      } else {
        return true;
      }
    }
  }

  public abstract void setSize(long size);

  public void copyStateFrom(FatEntry entry) {
    statusBits = entry.statusBits;
    cachedLength = entry.cachedLength;
    attributes = entry.attributes;
  }

  @Override
  public final FileNode getParent() {
    return (FatEntry) parent;
  }

  public abstract void writeBuffer(ByteBuffer buffer, boolean fromFS) throws CorruptionException;
  
  @Override
  public final int hashCode() {
    // Upper-cased so names differing only in case hash alike.
    String upperCase = getName().toUpperCase();
    return upperCase.hashCode();
  }

  @Override
  public final boolean isHidden() {
    return hasAttribute((byte) 0x2);
  }

  // Finds a run of free slots in the parent directory large enough for the entries and writes them there
  public final void writeEntries(ByteBuffer entries, FileChannel channel, ExFatVolume fileSystem) throws IOException {
    int clusterSize = fileSystem.blockSize;
    // Holds two clusters: the one being scanned and the next one read ahead.
    ByteBuffer buffer = SectorDevice.allocateBuffer(clusterSize * 2, hasPermission(1));
    if (channel.read(buffer) <= 0) {
      channel.read(buffer);
      throw new IOException("Failed to read existing directory");
    }
    int index = 0;
    boolean compressWill = false;
    boolean done = false;
    int off = 0;
    buffer.flip();
    // index counts bytes of consecutive free slots; the loop ends once the run is as long as the
    // entry set.
    while (index < entries.limit()) {
      if (buffer.hasRemaining()) {
        byte next = buffer.get();
        buffer.position((buffer.position() + 32 - 1));
        // A zero first byte ends the directory, so it and every later slot count as free.
        if (next == 0) {
          done = true;
        }
        if (done || isAttributeSet(next)) {
          index += 32;
        } else {
          // A used slot breaks the run, so counting restarts.
          index = 0;
        }
      } else if (buffer.limit() != clusterSize) {
        buffer.limit(buffer.capacity());
        buffer.position(clusterSize);
        buffer.compact();
        off += clusterSize;
        if (channel.read(buffer) <= 0) {
          // No more directory data: the second half is zero-filled and the directory must grow.
          buffer.put(new byte[clusterSize]);
          buffer.position(clusterSize);
          compressWill = true;
          break;
        }
        buffer.limit(buffer.position());
        buffer.position(clusterSize);
      } else {
        compressWill = true;
        buffer.limit(buffer.capacity());
        break;
      }
    }
    // Backs up over the free run, e.g. three free slots ending at 0x80 for a 96-byte set give
    // entryStart 0x20.
    int entryStart = buffer.position() - index;
    // Absolute offset in the directory; this also clears every flag bit.
    statusBits = off + entryStart;
    buffer.position(entryStart);
    buffer.put(entries);
    final long clusterMask = fileSystem.clusterMask;
    int start = (int) clusterMask & entryStart;
    // & binds looser than +, so clusterMask applies to the sum; when growing, the write runs to
    // the end of the buffer.
    int entryEnd = compressWill ? buffer.capacity() : (int) clusterMask & buffer.position() + fileSystem.sectorSize - 1;
    buffer.position(start).limit(entryEnd);
    channel.write(buffer, off + start);
  }

  @Override
  public final boolean moveTo(FileNode dest) {
    if (super.moveTo(dest)) {
      FatEntry that = (FatEntry) dest;
      transferTo(that);
      that.commit();
      delete(false);
      // A moved folder keeps its chain: its listing is read again, so its children have the new
      // entry as their parent.
      AbstractFatFile[] listing = fileSystem.childCache.remove(new CacheKey(that.getKey()));
      if (listing != null) {
        fileSystem.cachedCount.addAndGet(-listing.length);
      }
      return true;
    }
    return false;
  }

  @Override
  public void mkdir() throws IOException {
    // Only after this entry is made is a missing parent created too.
    super.mkdir();
    final AbstractFatFile parentFile = this.parent;
    if (!parentFile.exists()) {
      parentFile.mkdir();
    }
  }

  @Override
  public void setName(String name) throws IOException {
		synchronized (fileSystem.acquireLock(parent)) {
			try {
				// Entries not yet on disk are left unchanged.
				if (exists()) {
					super.setName(name);
					FileChannel channel = ((FatEntry) parent).openWriteChannel();
					ByteBuffer buffer = readBuffer(channel);
					ExFatVolume fileFS = (ExFatVolume) fileSystem;
					FileNode entry = fileFS.parseEntry(parent, buffer.slice(), getOffset());
					if (equals(entry)) {
						ByteBuffer newName = encodeName(name);
						// A longer entry set cannot fit in place and is written to new free slots.
						boolean willExpand = newName.remaining() > buffer.remaining();
						// When expanding, all old slots are cleared; otherwise only slots past the
						// new set's length, e.g. 96 old bytes and 64 new clear only the slot at
						// 64.
						for (int i = willExpand ? 0 : newName.remaining(); i < buffer.limit(); i += 32) {
							clearSlot(i, buffer);
						}
						// Taken before writeEntries, which moves statusBits to the new slots, so
						// the cleared old set is written back at its old place.
						int pos1 = getOffset();
						if (willExpand) {
							// writeEntries scans from the channel's current position, so it is
							// rewound to the directory start.
							channel.position(0);
							writeEntries(newName, channel, (ExFatVolume) fileSystem);
						} else {
							int pos = buffer.position();
							buffer.put(newName);
							buffer.position(pos);
						}
						channel.write(buffer, pos1);
						channel.close();
						// Called while entryName still holds the old name.
						fileSystem.replaceCacheChild(entryName, this);
						entryName = name;
					} else {
						throw new IOException("setName syncrhonization error");
					}
				}
			} finally {
				fileSystem.releaseLock(parent);
			}
		}
  }

  @Override
  public final String toString() {
    return getName() + " " + attributes + " - " + Long.toHexString(getId());
  }

  @Override
  public final boolean exists() {
    // Bit 31 set marks an entry that has not been written to disk yet.
    return (statusBits & 0x80000000) == 0;
  }
}
