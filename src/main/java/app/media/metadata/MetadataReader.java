/*
 * Base extractor for still images that carries an image-info object, exifDirectory, holding size
 * and rotation, plus an optional capture time used for ordering. Subclasses implement parseInfo
 * and call the read helpers to fill size, date, rating and the embedded JPEG location from parsed
 * directories. loadInfo runs parseInfo under the object's lock and, when the size is still
 * unknown, decodes the image. Readers sort against each other by capture time, falling back to the
 * superclass timestamp.
 */
package app.media.metadata;

import android.content.Context;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Level;

import media.metadata.AbstractImageInfo;
import media.metadata.ExifTags;
import media.metadata.ImageFileDirectory;
import media.metadata.ImageInfoWrapper;
import media.metadata.ImageMetadataReader;
import media.metadata.ImageSize;
import media.metadata.OffsetValue;
import storage.file.DataSource;
import storage.file.FileNode;

import app.log.LogUtil;
import app.media.image.BitmapDecoder;
import app.profile.ProfileUtils;
import org.xmlpull.v1.XmlPullParserException;
import media.metadata.SeekableReader;

public abstract class MetadataReader extends BaseExtractor {
    public static final ImageMetadataReader READER = new ImageMetadataReader();
    /**
     * Converted by ProfileUtils.xorDecode to form the log message in loadInfo.
     */
    public static final byte[] ENCODED_BYTES = {5, -61, 54, -34, 32, -40, 48, -20, 60, -58, 48, -124, 37, -53,
            39, -39, 48, -25, 48, -34, 52, -126, 124};
    /**
     * Long.MIN_VALUE means no capture date was read; getTimestamp then falls back to the
     * superclass value.
     */
    public long dateTimeMillis = Long.MIN_VALUE;
    static {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(1990, Calendar.JANUARY, 1);
        calendar.getTimeInMillis();
    }
    public AbstractImageInfo exifDirectory;

    public MetadataReader(FileNode file, AbstractImageInfo exifDirectory) {
        super(file);
        this.exifDirectory = exifDirectory;
    }

    public byte getRotation() {
        return 0;
    }

    public void rotate(int degrees) {
        int step = degrees;
        if (this.extractor instanceof AbstractImageInfo) {
            AbstractImageInfo directory = (AbstractImageInfo) this.extractor;
            directory.setRotation((directory.getRotation() + step) % 360);
        }
        // Both objects get the same step modulo 360, so 270 plus 180 stores 90.
        this.exifDirectory.setRotation((exifDirectory.getRotation() + step) % 360);
    }

    public static ImageFileDirectory readExif(long dataSize, SeekableReader reader) throws IOException {
        // The position before the header is read becomes the directory's base offset.
        int offset = (int) reader.getPosition();
        ByteBuffer buffer = reader.getBuffer();
        ByteOrder previousOrder = buffer.order();
        int headerSize = ImageMetadataReader.readTiffHeader(42, buffer);
        ImageFileDirectory directory = new ImageFileDirectory(offset);
        // Only the part of the header past its first 8 bytes is skipped here; a header size of 16
        // skips 8.
        if(headerSize > 8) {
            reader.skip(headerSize - 8);
        }
        // Restore the byte order if reading the header changed it
        if(buffer.order() == previousOrder) {
            // The order is unchanged, so nothing needs restoring.
            directory.read(reader, (int) dataSize);
        } else try {
            directory.read(reader, (int) dataSize);
        } finally {
            buffer.order(previousOrder);
        }
        return directory;
    }

    @Override
    public ImageSize getSize() {
        // The size of the image info.
        return exifDirectory.size;
    }

    @Override
    public final int compareTo(MediaEntry another) {
        return compareByName(another);
    }

    @Override
    public final byte getType() {
        return 1;
    }

    @Override
    public final ImageInfoWrapper getResult() {
        return wrapExtractor(exifDirectory);
    }

    @Override
    public MetadataResult createThumbnail(Context context) {
        return loadInfo(context, false);
    }

    @Override
    public final boolean equals(Object o) {
        // Objects of different runtime classes are never equal, even when the superclass would
        // call them equal.
        return o != null && o.getClass() == getClass() ? super.equals(o) : false;
    }

    @Override
    public final int compareByName(MediaEntry another) {
        // Two readers compare by timestamp in ascending order: 100 against 200 gives -1. Other
        // entries use the superclass rule.
        if(another instanceof MetadataReader) {
            long t = ((MetadataReader) another).getTimestamp();
            long t2 = getTimestamp();
            return t2 < t ? -1 : t2 == t ? 0 : 1;
        }
        return super.compareByName(another);
    }

    @Override
    public final long getTimestamp() {
        long timeStamp = dateTimeMillis;
        return timeStamp == Long.MIN_VALUE ? super.getTimestamp() : timeStamp;
    }

    public final void readOrientation(ImageFileDirectory directory) {
        // Stores the original capture date, which getTimestamp and the sort order then use.
        dateTimeMillis = directory.getDate(ExifTags.TAG_DATE_TIME_ORIGINAL);
    }

    public static void readGps(AbstractImageInfo exifDirectory, ImageFileDirectory directory,
                        Short latitudeRef, Short longitudeRef) {
        // Both values default to -1, and the size changes only when both tags are present: 4000
        // and 3000 give a 4000 by 3000 size.
        int latitudeRef2 = directory.getInt(latitudeRef, -1);
        int longitudeRef2 = directory.getInt(longitudeRef, -1);
        if (latitudeRef2 != -1 && longitudeRef2 != -1) {
            exifDirectory.size = new ImageSize(latitudeRef2, longitudeRef2);
        }
    }

    public final void readMetadata(byte[] buf, ImageInfo info) throws IOException {
        try {
            // Only XmlPullParserException is caught below; an IOException from parsing reaches the
            // caller.
            Integer ratingId = (Integer) ImageMetadataReader.parseXmp(buf).get(ExifTags.TAG_RATING);
            if(ratingId != null) {
                // The rating is narrowed to a byte and passed to the onOrientation hook before
                // being copied into info when one is given.
                byte rating = ratingId.byteValue();
                onOrientation(rating);
                if (info != null) {
                    info.rating = rating;
                }
            }
        } catch (XmlPullParserException e) {
            if (androidx.lifecycle.k0_2.b1 == null) {
                androidx.lifecycle.k0_2.b1 = new androidx.lifecycle.k0_2();
            }
            androidx.lifecycle.k0_2.M(e, null);
        }
    }

    /**
     * Hook for subclasses, called with each XMP rating readMetadata finds; does nothing here.
     */
    public void onOrientation(byte rating) {}

    // Locates the embedded JPEG from its offset and length tags
    public final void readFocalLength(ImageFileDirectory directory) {
        Short offsetTag = ExifTags.TAG_JPEG_OFFSET;
        Short lengthTag = ExifTags.TAG_JPEG_LENGTH;
        int exifOffset = directory.baseOffset;
        // The offset tag is relative to the directory's base offset; a missing tag yields -1
        // through the default, so the check below fails. Base 12 and tag 500 give 512.
        int jpegOffset = exifOffset + ((Number) directory
                .getInt(offsetTag, -1 - exifOffset)).intValue();
        int jpegLength = ((Number) directory
                .getInt(lengthTag, -1)).intValue();
        if(jpegOffset > 0 && jpegLength > 0) {
            // The extractor becomes an OffsetValue over that range only when both offset and
            // length are positive.
            extractor = OffsetValue.create(jpegLength, jpegOffset);
        }
    }

    /**
     * Synchronized so parseInfo runs one call at a time per reader. Any Throwable is logged as
     * severe with the file name, and the method returns whatever parseInfo produced, null if
     * parseInfo itself failed.
     */
    public synchronized ImageInfo loadInfo(Context context, boolean sweep) {
        ImageInfo metadata = null;
        try {
            metadata = parseInfo(sweep);
            AbstractImageInfo directory = exifDirectory;
            // Size unknown from the metadata: decode the image to find it
            if(directory.size == ImageSize.UNKNOWN) {
                ImageInfoWrapper result = wrapExtractor(directory);
                // The decode is skipped when the wrapper has no real data source.
                if (result.reader != DataSource.NULL_SOURCE) {
                    BitmapRequest request = new BitmapRequest(context,
                            0, 0, 0, null);
                    request.released = true;
                    new BitmapDecoder(result, request).call();
                }
            }
        } catch (Throwable e) {
            byte[] bArr = ENCODED_BYTES;
            LogUtil.appendRecord(Level.SEVERE, ProfileUtils.xorDecode(bArr),
                    file.getName(), e);
        }
        return metadata;
    }

    /**
     * Subclasses parse the file and return its ImageInfo; the sweep flag comes from loadInfo,
     * which createThumbnail calls with false.
     */
    public abstract ImageInfo parseInfo(boolean sweep) throws IOException;
}
