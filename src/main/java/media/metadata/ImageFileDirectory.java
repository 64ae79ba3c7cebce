/*
 * Parses one TIFF/Exif image file directory from a SeekableReader into a tag-keyed map and offers
 * typed getters over it. read parses the main directory and merges the entries of the Exif and GPS
 * directories it points to into the same map. It then parses any SubIFDs into separate
 * directories, and readMakerNote can add a maker-note directory as nextDirectory. Each entry's
 * value is read inline, read from its offset, or only recorded as a location (TagHeader or
 * DeferredValue) when large. baseOffset is added to every offset stored in the data. The shared
 * CALENDAR turns Exif date strings into epoch milliseconds.
 */
package media.metadata;

import app.log.SparseArray2;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TreeMap;

public final class ImageFileDirectory {
	/**
	 * Byte size of one value, indexed by TIFF field type 1 to 13; index 0 is unused. readDirectory
	 * multiplies it by the count to decide whether the value fits inline, for example type 3 count
	 * 2 gives 4 bytes and type 5 count 1 gives 8.
	 */
	public static final int[] BYTES_PER_FORMAT = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4};

    /**
     * One instance shared by all directories. getDate synchronizes on it because setting fields
     * and reading the millis must not interleave across threads. Dates are taken in the JVM
     * default time zone.
     */
    public static final Calendar CALENDAR = Calendar.getInstance();

    /**
     * Set only by readMakerNote and printed by toString.
     */
    public ImageFileDirectory nextDirectory;
    /**
     * Filled by read, one directory per SubIFDs offset, in the order the offsets were stored.
     */
    public ArrayList subDirectories;

    /**
     * Values are Number, Object[], byte[], String, TagHeader or DeferredValue, depending on the
     * field type, the count and the byte size of each entry.
     */
    public final SparseArray2 values = new SparseArray2(20);

    /**
     * Added to every offset found in the data before seeking, so an offset of 8 with baseOffset 12
     * seeks to 20.
     */
    public final int baseOffset;

    /**
     * The 4-byte link that follows the main directory's entries; read stores it here but does not
     * follow it.
     */
    public int nextIfdOffset;


    public ImageFileDirectory(int baseOffset) {
        this.baseOffset = baseOffset;
    }

    /**
     * Reads one value at the buffer's position and advances it. Types 3 and 4 come back as signed
     * Short and Integer, so 0xFFFF reads as -1. Byte and ASCII types are handled by readValues;
     * they and unknown types give null here.
     */
    public static Number readValue(final short format, final ByteBuffer in) {
        Number value;
        switch (format) {
            case 3: // short
            case 8: // sshort
                value = in.getShort();
                break;
            case 9: // slong
            case 4: // uint
            case 13: // ifd
                value = in.getInt();
                break;
            case 5: // rational
                value = new UnsignedRatio(in.getInt(), in.getInt());
                break;
            case 10: // sRational
                value = new WholeRatio(in.getInt(), in.getInt());
                break;
            case 11: // float
                value = in.getFloat();
                break;
            case 12: // double
                value = in.getDouble();
                break;
            default:
                value = null;
        }

        return value;
    }

    /**
     * Narrows any stored Number, so 300 gives 44. Missing or non-numeric values give 0.
     */
    public final byte getByte(final Short tag) {
        Object value = values.get(tag);

        if (value instanceof Integer) {
            return ((Integer) value).byteValue();
        } else if (value instanceof Number) {
            return ((Number) value).byteValue();
        }

        return 0;
    }

    public final byte[] getBytes(final Short tag) {
        Object value = values.get(tag);

        if (value instanceof byte[]) {
            return (byte[]) value;
        }

        return null;
    }

    /**
     * Multi-value tags are stored as Object[], not as a Number, so they yield defaultValue.
     */
    public final int getInt(final Short tag, final int defaultValue) {
        Object value = values.get(tag);

        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Number) {
            return ((Number) value).intValue();
        }

        return defaultValue;
    }

    public final Number getNumber(final Short tag) {
        Object value = values.get(tag);

        if (value instanceof Number) {
            return (Number) value;
        }
        return null;
    }

    public final UnsignedRatio getRational(final Short tag) {
        Object value = values.get(tag);

        if (value instanceof UnsignedRatio) {
            return (UnsignedRatio) value;
        }
        return null;
    }

    /**
     * Only single values of type 3 or 8 are stored as Short.
     */
    public final Short getShort(final Short tag) {
        Object value = values.get(tag);

        if (value instanceof Short) {
            return (Short) value;
        }
        return null;
    }

    public final String getString(final Short tag) {
        Object value = values.get(tag);

        if (value instanceof String) {
            return (String) value;
        }
        return null;
    }

    /**
     * Characters are taken from fixed positions of "yyyy:MM:dd HH:mm:ss". A year outside 1900 to
     * 2100, a wrong length or a non-numeric field gives Long.MIN_VALUE, which callers treat as no
     * date. The month is reduced by one because Calendar months start at 0.
     */
    public final long getDate(final Short tag) {
        String date = getString(tag);

        // Exif date format is "yyyy:MM:dd HH:mm:ss" (19 chars)
        if (date == null || date.length() != 19) {
            return Long.MIN_VALUE;
        }

        try {
            int year = Integer.parseInt(date.substring(0, 4));
            if (year < 1900 || year > 2100) {
                return Long.MIN_VALUE;
            }

            Calendar calendar = ImageFileDirectory.CALENDAR;

            synchronized(calendar){
                calendar.set(
                        year, // year
                        Integer.parseInt(date.substring(5, 7)) - 1, // month, 0-based
                        Integer.parseInt(date.substring(8, 10)),  // day
                        Integer.parseInt(date.substring(11, 13)), // Hour
                        Integer.parseInt(date.substring(14, 16)), // minute
                        Integer.parseInt(date.substring(17, 19)) // seconds
                );

                return calendar.getTimeInMillis();
            }
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            System.out.println(date);
        }

        return Long.MIN_VALUE;
    }

    /**
     * Returns an array whose runtime type is UnsignedRatio[], so callers can cast it. A single
     * ratio is wrapped in a one-element array. An array with any non-ratio element, or any other
     * value type, gives null, and null elements stay null.
     */
    public final Object[] getObjectArray(final Short tag) {
        Object value = values.get(tag);

        if (value != null) {
            Class tClass = value.getClass();

            if (tClass == UnsignedRatio.class) {
                Object[] array = (Object[]) Array.newInstance(UnsignedRatio.class, 1);
                array[0] = value;
                return array;
            }

            if (value instanceof Object[]) {
                Object[] values = (Object[]) value;

                for (Object obj : values) {
                    // Callers cast the result to UnsignedRatio[]; a tag of another type is no ratio array.
                    if (obj != null && !(obj instanceof UnsignedRatio)) {
                        return null;
                    }
                }

                Object[] array = (Object[]) Array.newInstance(UnsignedRatio.class, values.length);

                for (int i = 0; i < array.length; i++) {
                    Object obj = values[i];

                    if (obj != null) {
                        array[i] = obj;
                    }
                }

                return array;
            }

            return null;
        }

        return null;
    }

    /**
     * Only undefined-type values longer than 4 bytes are stored as a TagHeader; its offset already
     * includes baseOffset.
     */
    public final TagHeader getLocation(Short tag) {
        Object value = values.get(tag);

        if (value instanceof TagHeader) {
            return (TagHeader) value;
        }

        return null;
    }

    public final void setValue(short id, Object value) {
        values.put(id, value);
    }

    /**
     * The reader must be positioned at the directory's entry count. The main directory is read
     * first because the Exif, GPS and SubIFDs pointers come from it. The Exif and GPS entries land
     * in this same values map. An Exif offset of 0 is followed, but a GPS offset of 0 is not.
     */
    public final void read(SeekableReader reader, int maxSize) throws IOException {
        ByteBuffer buffer = reader.getBuffer();

        nextIfdOffset = readDirectory(reader, buffer, maxSize);

        Number exififd = getNumber(ExifTags.TAG_EXIF_IFD_POINTER);
        int baseOffset = this.baseOffset;

        if (exififd != null && exififd.intValue() >= 0) {
            int offset = exififd.intValue();
            reader.seek(offset + baseOffset);
            readDirectory(reader, buffer, maxSize);
        }

        Number gpsInfo = getNumber(ExifTags.TAG_GPS_IFD_POINTER);

        if (gpsInfo != null && gpsInfo.intValue() > 0) {
            int offset = gpsInfo.intValue();
            reader.seek(offset + baseOffset);
            readDirectory(reader, buffer, maxSize);
        }

        Object value = values.get(ExifTags.TAG_SUB_IFDS);

        // A single sub-IFD offset is stored as a plain value, several as an array
        Object[] pointers = (value instanceof Object[]) ? (Object[])value : value == null ? null : new Object[]{value};

        if (pointers != null && pointers.length > 0) {
            subDirectories = new ArrayList(pointers.length);
            for (int i = 0; i < pointers.length; i++) {
                // Each sub-directory shares this baseOffset. Only readDirectory is run on it, so
                // its own Exif, GPS or SubIFDs pointers are not followed.
                reader.seek(((Number) pointers[i]).intValue() + baseOffset);

                ImageFileDirectory subDir = new ImageFileDirectory(baseOffset);

                subDir.readDirectory(reader, buffer, maxSize);

                subDirectories.add(subDir);
            }
        }
    }

    /**
     * Reads count values of the type from buffer into the map. Byte types give a byte[] of count
     * bytes. ASCII count includes the terminator, so count 5 reads 4 characters, each byte cast
     * straight to a char, and count 0 stores nothing. Other types give one Number for count 1 and
     * an Object[] for counts 2 to 1023, for example Short[3]-like contents for three shorts.
     * Counts of 1024 or more store nothing and leave the buffer unmoved.
     */
    public final void readValues(short tag, short type, int count, ByteBuffer buffer) {
        SparseArray2 values = this.values;

        switch (type) {
            case 7 /* undefined */:
            case 1 /* byte */:
            case 6 /* sbyte */: {
                byte[] bytes = new byte[count];
                buffer.get(bytes);
                values.put(tag, bytes);
                return;
            }

            case 2 /* ascii */: {
                if (count > 0) {
                    StringBuilder builder = new StringBuilder(count - 1);
                    for (int i = 1; i < count; i++) {
                        builder.append((char) buffer.get());
                    }
                    values.put(tag, builder.toString());
                }
                return;
            }

            default: {
                if (count == 1) {
                    Number number = readValue(type, buffer);
                    values.put(tag, number);
                }
                else if (count < 1024) {
                    Object[] array = new Object[count];
                    for (int i = 0; i < count; i++) {
                        array[i] = readValue(type, buffer);
                    }
                    values.put(tag, array);
                }
            }
        }
    }

    /**
     * Reads the 2-byte entry count from buffer. It then needs 12 bytes per entry plus the 4-byte
     * next-directory offset, so 10 entries need 124 bytes, and it throws if they would pass
     * maxOffset. The entries are copied into a separate buffer in the same byte order, so seeking
     * the reader to out-of-line values does not lose the place in the entry list. Returns the
     * next-directory offset.
     */
    public final int readDirectory(SeekableReader reader, ByteBuffer buffer, final int maxOffset) throws IOException {
        int tagCount = buffer.getShort() & 0xffff;

        final int neededSize = tagCount * 12 + 4;
        int offset = (int) reader.getPosition();
        if (offset + neededSize > maxOffset) {
            throw new IOException("TiffParser.readImageFileDirectory() - Corrupt IFD (or bad code) buffer to small (" + buffer.remaining() + " for entries " + tagCount);
        }

        ByteBuffer directory = buffer.isDirect() ? ByteBuffer.allocateDirect(neededSize) : ByteBuffer.allocate(neededSize);
        directory.order(buffer.order());

        reader.read(directory);

        directory.flip();
        reader.getPosition();

        for (int i = 0; i < tagCount; i++) {
            short tag = directory.getShort();
            short type = directory.getShort();

            int count = directory.getInt();
            // An entry of unknown type or zero count still has its 4-byte value field consumed, so
            // the next entry starts 12 bytes later.
            if (type < 1 || type >= 14 || count == 0) {
                directory.getInt();
                continue;
            }
            else if (count < 0) {
                throw new IOException("TiffParser.readImageFileDirectory() - Corrupt File (or bad code): 0x" + Integer.toString(tag, 16) + ": " + type + ": " + count);
            }

            SparseArray2 values = this.values;
            int byteCount = BYTES_PER_FORMAT[type] * count;
            int save = directory.position();

            if (byteCount <= 4) { // Should be safe to read it here...
                readValues(tag, type, count, directory);
                // Moves to the end of the 4-byte field even when fewer bytes were consumed, as
                // with one short (2 bytes) or ASCII count 3 (2 bytes read).
                directory.position(save + 4);
            }
            else {
                int valueOffset = directory.getInt();

                // An offset of 0 skips the entry; a negative one throws.
                if (valueOffset <= 0) {
                    if (valueOffset != 0) {
                        throw new IOException("TiffParser.readImageFileDirectory() - dataPosition < 0: " + valueOffset);
                    }

                    continue;
                }

                int baseOffset = this.baseOffset;

                // Undefined data, such as a maker note, is not read; only its absolute offset and
                // byte size are kept.
                if (type == 7) {
                    values.put(tag, new TagHeader(valueOffset + baseOffset, byteCount));
                }
                else {
                    // Values larger than half the reader's buffer are only recorded for later;
                    // with a 4096-byte buffer, anything over 2048 bytes is deferred.
                    if (byteCount > buffer.capacity() / 2) {
                        DeferredValue ref = new DeferredValue(type, valueOffset + baseOffset, byteCount);
                        values.put(tag, ref);
                    } else {
                        reader.seek(valueOffset + baseOffset);

                        // If ensureAvailable fails, the tag is left out of the map.
                        if (reader.ensureAvailable(byteCount)) {
                            readValues(tag, type, count, buffer);
                        }
                    }
                }
            }
        }

        return directory.getInt();
    }

    /**
     * TAG_MAKER_NOTE must be stored as a TagHeader; otherwise getLocation returns null and
     * header.offset throws NullPointerException. The header offset is already absolute, so no
     * baseOffset is added before the seek. When the leading bytes equal identifier, the maker-note
     * directory is parsed from identifierOffset bytes past them. ccd selects whether its offsets
     * are relative to this directory's base or to the maker note's start. For example, offset
     * 1000, length 500, a 6-byte identifier and identifierOffset 2 seek to 1008 with maxSize 1498.
     * On a mismatch, the current nextDirectory is returned unchanged.
     */
    public final ImageFileDirectory readMakerNote(SeekableReader reader, boolean ccd, byte[] identifier, int identifierOffset) throws IOException {
        TagHeader header = getLocation(ExifTags.TAG_MAKER_NOTE);
        int position = header.offset;
        reader.seek(position);

        ByteBuffer buffer = reader.getBuffer();

        if (reader.ensureAvailable(identifier.length)) {
            byte[] buf = new byte[identifier.length];
            buffer.get(buf);

            if (Arrays.equals(identifier, buf)) {

                nextDirectory = new ImageFileDirectory(ccd ? baseOffset : position);

                reader.seek(position + identifier.length + identifierOffset);

                int maxSize = header.offset + header.length - identifierOffset;

                nextDirectory.readDirectory(reader, buffer, maxSize);
            }
        }

        return nextDirectory;
    }

    /**
     * Entries are keyed by the tag id as four lowercase hex digits of its unsigned value, so tag
     * -30871 prints as "8769" and 0x112 as "0112", and the TreeMap sorts them by unsigned id.
     * Array values are joined inside brackets. The maker-note directory follows after "\n>" and
     * each sub-directory after "\n-".
     */
    @Override
    public final String toString() {
        TreeMap map = new TreeMap();
        SparseArray2 values = this.values;

        // Compact pending removals before reading size and keys
        if (values.garbage) {
            values.gc();
        }
        int size = values.size;

        for (int i = 0; i < size; i++) {
            if (values.garbage) {
                values.gc();
            }
            short id = values.keys[i];
            Object o = values.get(id);
            if (o instanceof Object[] && !(o instanceof byte[])) {
                StringBuilder buffer = new StringBuilder("[");
                String sep = "";
                for (Object part : ((Object[]) o)) {
                    buffer.append(sep).append(part);

                    sep = ", ";
                }
                buffer.append(']');
                o = buffer.toString();
            }

            String hexId = Integer.toHexString(id & 0xFFFF);
            map.put("0000".substring(hexId.length()) + hexId, o);
        }

        StringBuilder builder = new StringBuilder(map.toString());

        if (nextDirectory != null) {
            builder.append("\n>");
            builder.append(nextDirectory.toString());
        }

        if (this.subDirectories != null && !subDirectories.isEmpty()) {
            for (ImageFileDirectory dir : (ArrayList<ImageFileDirectory>) subDirectories) {
                builder.append("\n-");
                builder.append(dir.toString());
            }
        }

        return builder.toString();
    }
}
