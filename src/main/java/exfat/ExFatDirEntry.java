/*
 * Reads and writes FAT-style 32-byte directory entries for a volume. The parsing constructor
 * decodes either one 8.3 short entry or a run of long-name slots that ends in a short entry, and
 * encodeName, writeShortEntry and writeBuffer produce those same layouts. The last 32-byte slot
 * always carries the attributes, start cluster, times and size. The fields cachedLength and length
 * hold the start cluster and the modification time. The statusBits flags set by setSize and
 * setLastModified steer writeBuffer, and mkdir uses writeShortEntry to lay down the dot entries of
 * a new directory.
 */
package exfat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Calendar;

import buffers.ChannelAdapter;
import fat.AbstractFatFile;
import fat.ClusterRun;
import fat.ExtentList;
import fat.FileRoot;
import fat.OpenMode;
import media.metadata.FileTypeDetector;
import naming.ShortNameParts;

public class ExFatDirEntry extends FatEntry implements Cloneable {
	public static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
	public static final Charset UTF_16LE = Charset.forName("UTF-16LE");

	/**
	 * Size in bytes as a raw 32-bit value; getLength reads it unsigned, so sizes up to 4 GiB minus
	 * one fit.
	 */
	public volatile int fileSize;
	/**
	 * Attribute byte of the short entry at offset 11; 0x10 marks a directory, and a low nibble of
	 * exactly 8 makes isDirty true.
	 */
	public byte attributes3;

	public ExFatDirEntry(AbstractFatFile parent, int inode, String name, long time, int cluster, FatVolume fs) {
		super(parent, inode, fs, time);
		this.entryName = name;
		// cachedLength holds the start cluster and length holds the time, which writeShortEntry
		// stores at offsets 26 and 22.
		this.cachedLength = cluster;
		this.length = time;
	}

	public ExFatDirEntry(AbstractFatFile parent, String name, long time, FatVolume fs) {
		this(parent, Integer.MIN_VALUE, name, time, 0, fs);
	}

	/**
	 * Appends up to max UTF-16 code units from start, read in the buffer's byte order, and stops
	 * at a 0 unit. It returns true when it saw that terminator and false when it copied all max
	 * units.
	 */
	public static boolean readNameChars(StringBuilder sb, ByteBuffer buf, int start, int max) {
		buf.position(start);
		for(int i =0;i < max;i++) {
            final char ch = buf.getChar();
            if(ch == 0) return true; // Is EOD
            sb.append(ch);
        }
		return false;
	}

	public ExFatDirEntry(AbstractFatFile parent, int handle, ByteBuffer buf, int start, int len, FatVolume fs) {
		// The creation time comes from offset 14 of the last slot, which is the short entry.
		super(parent, handle, fs, readDosTime(start+len-32+14, buf));
		int offs = start+len-32;
		// Attributes come from the last slot; the short name below reads them.
		attributes3 = buf.get(offs+11);
		if(len == 32) {
			byte first = buf.get(start);
			if(first == 46) {
				// Dot entries
				entryName = buf.get(start+1) == 46 ? ".." : ".";
			} else {
				StringBuilder sb = new StringBuilder(8);
				// A first byte of 0x05 stands for a real 0xE5 character, because 0xE5 in that
				// position marks a deleted entry.
				if(first == 0x05) {
					sb.append((char)0xE5);
				} else {
					sb.append((char)(first & 0xFF));
				}
				// sb has capacity 8 and already holds one character, so this reads bytes 1 to 7;
				// ext then takes bytes 8 to 10.
				readShortName(buf, sb, start);
	            StringBuilder ext = new StringBuilder(3);
				readShortName(buf, ext, start+8);
				// Case flags at offset 12: bit 0x08 lowers the base and bit 0x10 lowers the
				// extension.
				final byte flags = buf.get(start+12);
				if((flags & 8) == 8){
					for(int i = 0; i < sb.length(); i++) {
						sb.setCharAt(i, Character.toLowerCase(sb.charAt(i)));
					}
				}
				if((flags & 16) == 16){
					for(int i = 0; i < ext.length(); i++) {
						ext.setCharAt(i, Character.toLowerCase(ext.charAt(i)));
					}
				}
				if(ext.length() == 0) {
					entryName = sb.toString();
				} else {
					// Label entries are joined without a dot, so a stored MYVOL with extension LAB
					// reads as MYVOLLAB.
					if(isDirty()) {
						entryName = sb.toString()+ext.toString();
					}else{
						entryName = sb.toString()+"."+ext.toString();
					}
				}
			}
		} else {
			// Long name slots, read from the last one backwards:
			// 5 characters at 1, 6 at 14 and 2 at 28
			int slots = len/32;
			// Each long-name slot carries 13 characters; the last slot is the short entry and
			// carries none.
			StringBuilder stringBuilder = new StringBuilder((slots-1)*13);
			int off;
			// Starts at the slot just before the short entry, which holds the first 13 characters,
			// and walks back toward start. For len 96 it reads start+32 and then start. A 0
			// terminator ends the name early.
			int endPos = start+len-64;
			for(off = endPos; off >= start; off-= 32) {
				if(readNameChars(stringBuilder, buf, 1+off, 5)) break;
				if(readNameChars(stringBuilder, buf, 14+off, 6)) break;
				if(readNameChars(stringBuilder, buf, 28+off, 2)) break;
			}
			entryName = stringBuilder.toString();
		}
		// Size, start cluster and time always come from the last slot.
		fileSize = buf.getInt(offs+28);
		// Masked to 16 bits so that a start cluster above 0x7FFF does not turn negative; only the
		// low word is read here.
		cachedLength = ((int)buf.getShort(offs+26)) & 0xFFFF;
		this.length = FatEntry.readDosTime(offs+22, buf);
	}

	/**
	 * The first character sets the case, and any later character of the other kind gives MIXED.
	 * Non-letters count as upper, so "abc" is LOWER, "a1" and "1a" are MIXED, and an empty string
	 * is UPPER.
	 */
	public static NameCase detectCase(String sequence) {
		NameCase value = null;
		int len = sequence.length();
		if(len == 0) return NameCase.UPPER;
		for(int idx = 0; idx < len; idx++) {
			int ch = sequence.charAt(idx);
			if(value == null) {
				value = Character.isLowerCase(ch) ? NameCase.LOWER : NameCase.UPPER;
			}else if((value == NameCase.LOWER)^Character.isLowerCase(ch)) {
				return NameCase.MIXED;
			}
		}
		return value;
	}

	/**
	 * Fills sb up to its capacity with single bytes from start + i, with i continuing from the
	 * current length, then trims trailing spaces. The capacity must match the field being read.
	 */
	public static void readShortName(ByteBuffer buf, StringBuilder sb, int start) {
		int end = sb.capacity();
		for(int i = sb.length(); i < end; i++) {
			sb.append((char) (buf.get(start + i) & 0xFF));
		}
		while (end > 0 && sb.charAt(end - 1) == ' ') end--;

		sb.setLength(end);
	}

	/**
	 * Pads the upper-cased base to 8 characters and the extension to 11 in total, so ("read",
	 * "me") gives "READ    ME ". Parts longer than 8 or 3 characters are not cut.
	 */
	public static String buildShortName(String baseName, String extension) {
		StringBuilder sb = new StringBuilder(11);
		sb.append(baseName.toUpperCase());
		while(sb.length() < 8) {
			sb.append(' ');
		}
		sb.append(extension.toUpperCase());
		while(sb.length() < 11) {
			sb.append(' ');
		}
		return sb.toString();
	}

	/**
	 * Rejects control characters, anything above 255, and the listed punctuation, including space
	 * and dot; an empty string passes.
	 */
	public static boolean isValidShortName(String name) {
		for(int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if(ch < 32 || ch > 255 || (".\"*+,/:;<=>?\\[]| ".indexOf(ch) >= 0)) {
				return false;
			}
		}
		return true;
	}

	@Override
    public final boolean isSkippedInListings() {
		// Label entries are hidden from listings.
		return isDirty() || super.isSkippedInListings();
	}

	@Override
	public final void setLastModified(long modified) {
		super.setLastModified(modified);
		// 0x10000000 makes writeBuffer keep this time instead of stamping the current one;
		// 0x40000000 is the same bit that setSize sets.
		statusBits |= 0x50000000;
		commit();
	}

	@Override
	public final void clearSlot(int start, ByteBuffer buf) {
		// Set the "dead" flag on the primary entry
		buf.put(start, (byte) 0xE5);
	}

	@Override
	public final void setSize(long len) {
		// Directories have no stored size; getLength derives theirs from the extents. The cast
		// keeps the low 32 bits.
		if(!isDirectory()) {
			statusBits |= 0x40000000;
			fileSize = (int) len;
		}
	}

	@Override
    public final boolean isDirectory() {
		return hasAttribute((byte)0x10);
	}

	@Override
    public boolean hasAttribute(byte a) {
		return (attributes3 & a) == a;
	}

	/**
	 * @param a first byte of an entry
	 * @return true if it is the deleted-entry marker 0xE5
	 */
	@Override
    public final boolean isAttributeSet(byte a) {
		return a ==(byte) 0xE5;
	}

	@Override
	public final long getLength() {
		if(isDirectory()) {
			ExtentList lists = attributes;
			// A directory's length is its cluster count times the cluster size, or 0 before any
			// extents are set.
			return lists!=null?lists.totalLength() * fileSystem.getBlockSize():0L;
		} else {
			// Treat this as unsigned
			return (0xFFFFFFFFL & (long) fileSize);
		}
	}

	@Override
	public final void transferTo(FatEntry o) {
		o.attributes = attributes;
		o.cachedLength = cachedLength;
		o.length = length;
		// Both transferTo and copyStateFrom cast the other entry to ExFatDirEntry and throw
		// ClassCastException for any other FatEntry subtype.
		ExFatDirEntry entry = (ExFatDirEntry) o;
		entry.fileSize = fileSize;
		entry.attributes3 = attributes3;
	}

	@Override
	public final void copyStateFrom(FatEntry o) {
		super.copyStateFrom(o);
		ExFatDirEntry entry = (ExFatDirEntry) o;
		fileSize = entry.fileSize;
		attributes3 = entry.attributes3;
	}

	@Override
	public final ByteBuffer readBuffer(FileChannel channel) throws IOException {
		ByteBuffer buf = super.readBuffer(channel);
		// Keep only the first entry unless it is a long-name slot
		if(buf.limit() > 32&&buf.get(11) != 0xF) {
			buf.limit(32);
			// slice() returns a big-endian view, so the little-endian order has to be set again.
			ByteBuffer s = buf.slice();
			s.order(ByteOrder.LITTLE_ENDIAN);
			return s;
		}
		return buf;
	}

	/**
	 * @param name to be checked
	 * @return bytes taken by the long-name slots for the name plus the short entry
	 */
	@Override
    public final int nameLength(final String name) {
		// A 20-character name needs 2 long slots, so this returns 2*32+32 = 96.
		return (name.length() + 12) / 13 * 32 + 32;
	}

	/**
	 * Builds the entries for a name: a single short entry when the name fits 8.3,
	 * otherwise long-name slots followed by a short entry.
	 *
	 * @param name the name to store
	 * @return the image of the entry
	 */
	@Override
    public final ByteBuffer encodeName(final String name) {
		ShortNameParts snp = null;
		// The 8.3 form is tried only for names of at most 12 characters whose last dot, if any,
		// leaves a base of at most 8. Both parts must also pass isValidShortName, and neither may
		// be mixed case.
		if(name.length() <= 12) {
			int dot = name.lastIndexOf('.');
			if(dot <= 8) {
				String baseName;
				String extName;
				// A leading dot (dot == 0) keeps the whole name as the base, which then fails
				// isValidShortName because of the dot.
				if(dot > 0) {
					baseName = name.substring(0, dot);
					extName = name.substring(dot + 1);
				} else {
					baseName = name;
					extName = "";
				}
				if(baseName.length() <= 8 && extName.length() <= 3
						&& isValidShortName(baseName) && isValidShortName(extName)) {
					NameCase baseCase = detectCase(baseName);
					NameCase extCase = detectCase(extName);
					if(baseCase != NameCase.MIXED && extCase != NameCase.MIXED) {
						snp = new ShortNameParts(baseName, extName, baseCase, extCase);
					}
				}
			}
		}
		ByteBuffer buf;
		if(snp != null) {
			buf = ByteBuffer.allocate(32);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			byte type = 0;
			// Lower-case parts are stored upper-case with flags 8 and 16, so "readme.txt" gives
			// type 24.
			if(snp.baseCase == NameCase.LOWER) {
				type = 8;
			}
			if(snp.extCase == NameCase.LOWER) {
				type+=16;
			}
			writeShortEntry(buf, snp.baseName, snp.extName, type);
		} else {
			// Ceiling of length / 13, with each slot holding 26 bytes of UTF-16LE.
			int entryCount = (name.length() + 12) / 13;
			ByteBuffer workingSet = ByteBuffer.allocate(entryCount * 26);
			// No terminator if the name length is a multiple of 13
			workingSet.put(name.getBytes(UTF_16LE));
			short mark = 0;
			// workingSet is big-endian, which does not matter here because 0x0000 and 0xFFFF have
			// the same bytes either way. For a 20-character name, the 40 bytes of text are
			// followed by one 0 unit and five 0xFFFF units.
			while(workingSet.hasRemaining()) {
				workingSet.putShort(mark);
				// A 0 terminator, then 0xFFFF padding
				mark = -1;
			}
			workingSet.flip();
			String baseName;
			int firstCluster = getCachedLength();
			if(firstCluster == 0) {
				// No cluster yet
				baseName = "H" + Integer.toString(Math.abs(name.hashCode()), 10+16).toUpperCase();
			} else {
				// Otherwise the alias is C followed by the start cluster in hex, so cluster 0x1A2B
				// gives C1A2B.
				baseName = "C" + Integer.toHexString(firstCluster).toUpperCase();
			}
			// Cut into 8 characters
			if(baseName.length() > 8){
				baseName = baseName.substring(0, 8);
			}
			// The extension is cut to 3 characters and upper-cased; a null from the detector gives
			// no extension.
			String extension = FileTypeDetector.getExtensionWithoutDot(name);
			if(extension == null) {
				extension = "";
			} else if(extension.length() > 3) {
				extension = extension.substring(0, 3).toUpperCase();
			} else {
				extension = extension.toUpperCase();
			}
			String shortFilename = buildShortName(baseName, extension);
			int shortFilenameCheckSum = 0;
			// Rotates the 8-bit sum right by one and adds each of the 11 alias bytes. The + terms
			// bind before & 0xFF, so the whole sum is kept to 8 bits.
			for (int i = 0; i < 11; i++) {
				shortFilenameCheckSum = ((shortFilenameCheckSum & 1) << 7) +(shortFilenameCheckSum >> 1) + shortFilename.charAt(i) & 0xFF & 0xFF;
			}
			// Slots are written from the last 13-character chunk back to the first. The first slot
			// written has its ordinal or'd with 0x40, so a 2-slot name gets ordinals 0x42 and then
			// 0x01.
			byte indexIn = (byte) (entryCount | 0x40);
			buf = ByteBuffer.allocate((entryCount+1) * 32);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			while(entryCount > 0) {
				entryCount -= 1;
				// Each slot copies 10, 12 and 4 bytes of text around the fixed fields, and
				// workingSet is limited to each piece before the bulk put.
				workingSet.position(26*entryCount);
				buf.put(indexIn);
				workingSet.limit(workingSet.position()+10);
				buf.put(workingSet);

				// Little-endian 0x000F writes attribute 0x0F and type byte 0, which marks a
				// long-name slot.
				buf.putShort((short) 0xF);
				buf.put((byte) shortFilenameCheckSum);

				workingSet.limit(workingSet.position()+12);
				buf.put(workingSet);

				// Start Cluster are always zeros
				buf.putShort((short) 0);
				workingSet.limit(workingSet.position()+4);
				buf.put(workingSet);

				indexIn = (byte) entryCount;
			}
			// The short entry follows the long slots, at offset entryCount * 32.
			writeShortEntry(buf, baseName, extension, (byte)0);
		}
		buf.flip();
		return buf;
	}

	/**
	 * Write to the short name structure
	 *
	 * @param mem Where the record should be written
	 * @param baseName Immediate name of the record
	 * @param extName Attached extension of the record (or empty)
	 * @param type case flags of the short name
	 */
	public final void writeShortEntry(ByteBuffer mem, String baseName, String extName, byte type){
		// Fields go at absolute offsets from the current position, while the 11 name bytes and the
		// attribute byte are put relatively. This leaves the position at start + 32, so two calls
		// in a row lay entries end to end, as mkdir does.
		int start = mem.position();
		int cluster = getCachedLength();
		// The high and low words of the start cluster go to offsets 20 and 26.
		mem.putShort(start+20, (short) (cluster >> 16));
		mem.putShort(start+26, (short)cluster);
		mem.put(buildShortName(baseName, extName).getBytes(ISO_8859_1));
		mem.put(attributes3);
		// Offset 12 holds the case flags that the parsing constructor reads back.
		mem.put(start+12, type);
		mem.position(start+14);
		// Creation time at 14 comes from inode, and modification time at 22 comes from length.
		FatEntry.putDosTime(mem, inode);
		mem.position(start+14+8);
		FatEntry.putDosTime(mem, length);
		// Repeat the date at offset 18
		mem.putShort(start+18, mem.getShort(start+22+2));
		mem.position(start+28);
		mem.putInt(fileSize);
	}

	@Override
    public final void flushEntry() {
		// Resets the entry to the empty state: no cluster, no extents, size 0 and no attributes.
		statusBits = Integer.MIN_VALUE;
		cachedLength = 0;
		this.attributes = null;
		fileSize = 0;
		attributes3 = 0;
	}

	@Override
    public final void writeBuffer(ByteBuffer mem, boolean grow) {
		// The short entry is the last 32 bytes before the limit, after any long-name slots.
		int start = mem.limit()-32;
		if(grow){
			// Update start cluster
			int cluster = getCachedLength();
			mem.putShort(start+20, (short) (cluster>>16));
			mem.putShort(start+26, (short)cluster);
		}
		mem.position(start+22);
		// Default to current time
		if((statusBits&0x10000000) == 0) {
			int offset = mem.position();
			FatEntry.putDosDateTime(mem, Calendar.getInstance());
			// Reads the stamped value back so that length matches what was written.
			length = FatEntry.readDosTime(offset, mem);
		} else {
			putDosTime(mem, length);
		}
		// Repeat the date at offset 18
		mem.putShort(start+18, mem.getShort(start+24));
		mem.position(start+28);
		mem.putInt(fileSize);
		// Rewinds so the caller writes the whole image from 0.
		mem.position(0);
	}

	@Override
    public final String getName() {
		return entryName;
	}

	@Override
	public final boolean isDirty() {
		// Only a low nibble of exactly 8 counts, so a long-name attribute of 0x0F does not.
		return (attributes3 & 0xF) == 8;
	}

	/**
	 * Creates this entry as a directory holding the dot entries.
	 *
	 * @throws IOException if writing the entries fails
	 */
	@Override
    public final void mkdir() throws IOException {
		// An existing directory is left as it is.
		if(isDirectory()) return;
		super.mkdir();
		AbstractFatFile parent = this.parent;
		ExFatVolume st = (ExFatVolume) fileSystem;
		// All steps run under the parent's lock, which is released in finally even when a step
		// throws.
		synchronized(fileSystem.acquireLock(parent)) {
			try {
				attributes3 |= 0x10;
				st.preallocate(st.lastCluster);
				setAttributes(new ExtentList(ClusterRun.EMPTY));
				FatEntryOutputStream set = new FatEntryOutputStream(st, this, this.attributes);
				// Writing one byte through the stream gives the directory its first cluster, which
				// is read back from clusterRuns below.
				set.flushTo(1L);
				// Open file and write dot entries
				ByteBuffer backing = ByteBuffer.allocate(fileSystem.getBlockSize());
				backing.order(ByteOrder.LITTLE_ENDIAN);
				long dosTime = FatEntry.currentDosTime();
				ExFatDirEntry dot = new ExFatDirEntry(this, ".", dosTime, (FatVolume) fileSystem);
				if(set.clusterRuns.length == 0) {
					throw new RuntimeException("First Cluster not set");
				}
				dot.cachedLength = (int) set.clusterRuns[0].getStart();
				dot.attributes3 = 0x10;
				ExFatDirEntry dotDot = new ExFatDirEntry(this, "..", dosTime, (FatVolume) fileSystem);
				dotDot.attributes3 = 0x10;
				// The .. entry points at the parent's start cluster, or 0 when the parent is the
				// root.
				if(this.parent instanceof FileRoot) {
					dotDot.cachedLength = 0;
				} else {
					dotDot.cachedLength = ((FatEntry) this.parent).cachedLength;
				}
				dot.writeShortEntry(backing, dot.entryName, "", (byte) 0);
				dotDot.writeShortEntry(backing, dotDot.entryName, "", (byte)0);
				// clear resets the position to 0 and the limit to capacity, so the whole cluster
				// is written and the bytes after the two entries stay zero.
				backing.clear();
				ChannelAdapter ad = new ChannelAdapter(set, OpenMode.WRITE);
				ad.write(backing);
				ad.close();
			} finally {
				fileSystem.releaseLock(parent);
			}
		}
	}
}
