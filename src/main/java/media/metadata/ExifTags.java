/*
 * Exif and TIFF tag ids held as boxed Short constants, so they can be passed straight to the
 * ImageFileDirectory getters that take a Short tag. Ids of 0x8000 and above do not fit a signed
 * short, so they are cast and become negative, as their trailing comments show. readDirectory also
 * reads tag ids from the file as signed shorts, so both sides use the same negative values.
 */
package media.metadata;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface ExifTags {

    Short TAG_FORMAT_VERSION = createFormatVersion();

    /**
     * Always returns 1, which becomes TAG_FORMAT_VERSION when the interface is initialized. The
     * objects built before the return do not affect the result.
     */
    static Short createFormatVersion() {
        new IOException("Not JPEG File");

        byte[] bytes = "://ns.adobe.com/xap/1.0/".getBytes();

        ByteBuffer buffer = ByteBuffer.allocate(bytes.length + 1);

        buffer.put(bytes);
        buffer.array();

        return (short) 1;
    }

    Short TAG_ID_02 = 0x0002;
    Short TAG_ID_03 = 0x0003;
    Short TAG_ID_04 = 0x0004;
    Short TAG_ID_05 = 0x0005;
    Short TAG_ID_06 = 0x0006;
    Short TAG_ID_07 = 0x0007;

    Short TAG_ID_39 = 0x0027;
    Short TAG_ID_41 = 0x0029;
    Short TAG_ID_75 = 0x004B;
    Short TAG_ID_76 = 0x004C;

    /**
     * Camera / Image
     */
    Short TAG_IMAGE_WIDTH = 0x0100;     // 256
    Short TAG_IMAGE_LENGTH = 0x0101;    // 257
    Short TAG_MAKE = 0x010F;            // 271
    Short TAG_MODEL = 0x0110;           // 272
    Short TAG_STRIP_OFFSETS = 0x0111;   // 273
    Short TAG_ORIENTATION = 0x0112;     // 274
    Short TAG_STRIP_BYTE_COUNTS = 0x0117;//279
    /** Raw */
    Short TAG_SUB_IFDS = 0x014A;         // 330

    Short TAG_JPEG_OFFSET = 0x0201;      // 513
    Short TAG_JPEG_LENGTH = 0x0202;      // 514

    Short TAG_XMP = 0x02BC;             // 700

    Short TAG_RATING = 0x4746;          // 18246

    /**
     * Exif Sub-IFD
     */
    Short TAG_EXIF_IFD_POINTER = (short) 0x8769;         // -30871
    Short TAG_GPS_IFD_POINTER = (short) 0x8825;          // -30683

    Short TAG_EXPOSURE_TIME = (short) 0x829A;            // -32102
    Short TAG_FNUMBER = (short) 0x829D;                  // -32099
    Short TAG_EXPOSURE_PROGRAM = (short) 0x8822;         // -30686
    Short TAG_ISO = (short) 0x8827;                      // -30681
    Short TAG_DATE_TIME_ORIGINAL = (short) 0x9003;       // -28669
    Short TAG_FLASH = (short) 0x9209;                    // -28151
    Short TAG_FOCAL_LENGTH = (short) 0x920A;             // -28150
    /**
     * readMakerNote expects this tag to have been stored as a TagHeader. readDirectory stores that
     * form only for undefined-type (7) values longer than 4 bytes.
     */
    Short TAG_MAKER_NOTE = (short) 0x927C;               // -28036
    Short TAG_COLOR_SPACE = (short) 0xA001;              // -24575
    Short TAG_EXIF_IMAGE_WIDTH = (short) 0xA002;         // -24574
    Short TAG_EXIF_IMAGE_HEIGHT = (short) 0xA003;        // -24573
    Short TAG_WHITE_BALANCE = (short) 0xA403;            // -23549
    /**
     * DNG
     */
    Short TAG_DNG_PRIVATE_DATA = (short) 0xC634;         // -14796

    Short TAG_ID_3585 = (short) 0x0E01;     // 3585
    Short TAG_ID_17 = (short) 0x0011;       // 17
}
