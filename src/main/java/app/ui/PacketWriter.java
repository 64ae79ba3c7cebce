/*
 * Turns metadata values keyed by ExifTags into TIFF Packets and groups them into Directory objects
 * in a DirectoryTable. Each put method looks the key up in typeByKey, skips null values and
 * unmapped keys without a word, builds a Packet for the matching FieldDescriptor and passes it to
 * dispatch. dispatch picks the target directory from the field's view type and creates directories
 * the first time they are needed. Encoding failures reach the callers of the put methods as
 * RuntimeException.
 */
package app.ui;

import app.codec.NestedEncodingException;
import app.media.metadata.CommandTarget;
import app.tiff.Rational;
import app.tiff.dir.Directory;
import app.tiff.dir.DirectoryTable;
import app.tiff.dir.Packet;
import app.tiff.field.DirectoryTypes;
import app.tiff.field.ExifFields;
import app.tiff.field.FieldDescriptor;
import app.tiff.field.TiffTags;
import java.util.Arrays;
import java.util.HashMap;
import media.metadata.ExifTags;
import media.metadata.UnsignedRatio;
import ntfs.TimestampView;

public final class PacketWriter implements CommandTarget {
    /**
     * Maps ExifTags keys to the FieldDescriptor used to encode them; every put method drops keys
     * that are missing here. The map is raw, so each lookup needs a cast.
     */
    public static final HashMap typeByKey = new HashMap();
    static {
        typeByKey.put(ExifTags.TAG_ID_06, TiffTags.FIELD_O);
        typeByKey.put(ExifTags.TAG_ID_05, TiffTags.FIELD_N);
        typeByKey.put(ExifTags.TAG_ID_02, TiffTags.FIELD_K);
        typeByKey.put(ExifTags.TAG_FORMAT_VERSION, TiffTags.FIELD_J);
        typeByKey.put(ExifTags.TAG_ID_04, TiffTags.FIELD_M);
        typeByKey.put(ExifTags.TAG_ID_03, TiffTags.FIELD_L);
        typeByKey.put(ExifTags.TAG_ID_41, TiffTags.FIELD_R);
        typeByKey.put(ExifTags.TAG_ID_07, TiffTags.FIELD_P);
        typeByKey.put(ExifTags.TAG_ID_39, TiffTags.FIELD_Q);
        typeByKey.put(ExifTags.TAG_COLOR_SPACE, ExifFields.FIELD_F);
        typeByKey.put(ExifTags.TAG_DATE_TIME_ORIGINAL, ExifFields.FIELD_C);
        typeByKey.put(ExifTags.TAG_FNUMBER, ExifFields.FIELD_X);
        typeByKey.put(ExifTags.TAG_EXPOSURE_PROGRAM, ExifFields.FIELD_Z);
        typeByKey.put(ExifTags.TAG_EXPOSURE_TIME, ExifFields.FIELD_W);
        typeByKey.put(ExifTags.TAG_ISO, ExifFields.FIELD_B);
        typeByKey.put(ExifTags.TAG_FLASH, ExifFields.FIELD_D);
        typeByKey.put(ExifTags.TAG_EXPOSURE_PROGRAM, ExifFields.FIELD_Z);
        typeByKey.put(ExifTags.TAG_FOCAL_LENGTH, ExifFields.FIELD_E);
        typeByKey.put(ExifTags.TAG_MAKE, ExifFields.FIELD_T);
        typeByKey.put(ExifTags.TAG_MODEL, ExifFields.FIELD_U);
        typeByKey.put(ExifTags.TAG_ORIENTATION, ExifFields.FIELD_V);
        typeByKey.put(ExifTags.TAG_WHITE_BALANCE, ExifFields.FIELD_H);
    }

    public final DirectoryTable directories = new DirectoryTable();
    public Directory currentDirectory;
    public byte[] buffer;

    public final void dispatch(Packet packet) throws NestedEncodingException {
        final FieldDescriptor field = packet.field;
        // View type DIR_U goes to directory 0, DIR_I0 to currentDirectory, and DIR_J0 to directory
        // -3 once directories 0 and -2 exist; any other type throws.
        Directory directory = null;
        final TimestampView directoryType = field.viewType;
        if (directoryType == DirectoryTypes.DIR_U) {
            directory = directories.getDirectory(0);
            if (directory == null) {
                directory = new Directory(0);
                directories.add(directory);
            }
        } else if (directoryType == DirectoryTypes.DIR_I0) {
            directory = currentDirectory;
        } else if (directoryType == DirectoryTypes.DIR_J0) {
            // Directories 0 and -2 are created before -3, so a table that gets -3 through this
            // method also holds 0 and -2.
            if (directories.getDirectory(0) == null) {
                final Directory mainIfd = new Directory(0);
                directories.add(mainIfd);
            }
            if (directories.getDirectory(-2) == null) {
                final Directory exifIfd = new Directory(-2);
                directories.add(exifIfd);
            }
            directory = directories.getDirectory(-3);
            if (directory == null) {
                directory = new Directory(-3);
                directories.add(directory);
            }
        } else {
            throw new RuntimeException("Unknown Directory Type: "+field.viewType);
        }
        directory.addPacket(packet);
    }

    public final void putShort(Short key, Short value) {
        // Masking with 0xFFFF reads the short as unsigned, so a stored -1 becomes 65535 before it
        // is encoded as a number.
        putNumber(key, value == null ? null : value.intValue() & 0xFFFF);
    }

    public final void putString(Short key, String value) {
        if (value != null) {
            final FieldDescriptor field = (FieldDescriptor) typeByKey.get(key);
            if (field != null) {
                try {
                    // String.getBytes uses the platform default charset.
                    byte[] bytes = value.getBytes();
                    // Need at least a trailing NULL.
                    bytes = Arrays.copyOf(bytes, bytes.length+1);
                    // The count passed is the padded length, so "abc" is written as 4 bytes ending
                    // in a zero byte.
                    Packet packet = new Packet(field, field.sizes[0],
                            bytes.length , bytes );
                    dispatch(packet);
                } catch (NestedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public final void putBytes(Short key, byte[] bytes) {
        if (bytes != null) {
            final FieldDescriptor field = (FieldDescriptor) typeByKey.get(key);
            if (field != null) {
                try {
                    // The bytes are written as given, with no terminator added, unlike putString.
                    final Packet packet = new Packet(field, field.sizes[0],
                            bytes.length, bytes);
                    dispatch(packet);
                } catch (NestedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }


    public final void putRanges(Short key, UnsignedRatio[] ranges) {
        if (ranges != null) {
            final FieldDescriptor field = (FieldDescriptor) typeByKey.get(key);
            if (field != null) {
                // Each UnsignedRatio's numerator and denominator are cast to int to build a
                // Rational, and all of them go into one packet.
                final Rational[] rationals = new Rational[ranges.length];
                for (int i = 0; i < ranges.length; i++) {
                    UnsignedRatio unsignedRatio = ranges[i];
                    rationals[i] = new Rational((int) unsignedRatio.getNumerator(),
                            (int) unsignedRatio.getDenominator());
                }

                try {
                    final Packet packet = Packet.createRationals(field, rationals);
                    dispatch(packet);
                } catch (NestedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public final void putNumber(Short key, Number value) {
        if (value != null) {
            final FieldDescriptor field = (FieldDescriptor) typeByKey.get(key);
            if (field != null) {
                try {
                    final Packet packet = Packet.createNumber(field, value);
                    dispatch(packet);
                } catch (NestedEncodingException e) {
                    // Checked encoding failures are rethrown unchecked, as in the other put
                    // methods, so these methods declare no throws clause.
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
