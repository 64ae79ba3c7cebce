/*
 * Reads image metadata as lists of ImageFileDirectory objects, either from a TIFF-structured file
 * or from the segments of a JPEG stream. It also parses a few XMP values into a map keyed by
 * ExifTags. One FileChannelReader is reused across files: open points it at a new channel,
 * readMetadata reads the header and the chain of directories, and readIfds follows next-directory
 * offsets relative to a base. readJpegMetadata walks the segments of whatever reader is open and
 * returns as soon as it has a plausible width and height. readTiffHeader sets the byte order of
 * the shared buffer, so later reads depend on it.
 */
package media.metadata;

import app.log.SparseArray2;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import storage.file.FileNode;

public final class ImageMetadataReader {
    public static final byte[] NIKON_HEADER;
    public static final byte[] OLYMPUS_HEADER;
    public static final byte[] OLYMPUS_SHORT_HEADER;
    public static final byte[] FUJIFILM_HEADER = {70, 85, 74, 73, 70, 73, 76, 77, 67, 67, 68, 45, 82, 65, 87};
    public static final byte[] PENTAX_HEADER = {80, 69, 78, 84, 65, 88, 32};
    public SeekableReader reader;
    public FileChannelReader channelReader;

    static {
        NIKON_HEADER = new byte[]{78, 105, 107, 111, 110, 0};
        OLYMPUS_HEADER = new byte[]{79, 76, 89, 77, 80, 85, 83, 0};
        OLYMPUS_SHORT_HEADER = new byte[]{79, 76, 89, 77, 80, 0};
    }

    /**
     * Consumes eight bytes. The first is a byte-order mark that switches the buffer to little- or
     * big-endian. Next is a 16-bit value that must equal magic, then the 32-bit offset of the
     * first directory, measured from where the header starts. Any other mark or magic throws
     * IOException.
     */
    public static int readTiffHeader(int magic, ByteBuffer byteBuffer) throws IOException {
        short byteOrderMark = byteBuffer.getShort();
        if (byteOrderMark == 18761) {
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            if (byteOrderMark != 19789) {
                throw new IOException("Not a TIFF file");
            }
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
        }
        if (byteBuffer.getShort() == magic) {
            return byteBuffer.getInt();
        }
        throw new IOException("Not a TIFF file");
    }

    /**
     * Event 2 is a start tag and 1 the end of the document, as XmlPullParser defines them. Only
     * the rating and the pixel X and Y dimensions in the two namespaces checked are stored;
     * elements whose text is not an integer are skipped.
     */
    public static SparseArray2 parseXmp(byte[] data) throws IOException, XmlPullParserException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(inputStream, null);
        SparseArray2 values = new SparseArray2();
        for (int eventType = parser.next(); eventType != 1; eventType = parser.next()) {
            if (eventType == 2) {
                String name = parser.getName();
                String namespace = parser.getNamespace();
                try {
                    if ("http://ns.adobe.com/xap/1.0/".equals(namespace)) {
                        if ("Rating".equals(name)) {
                            values.put(ExifTags.TAG_RATING, Integer.parseInt(parser.nextText()));
                        }
                    } else if ("http://ns.adobe.com/exif/1.0/".equals(namespace)) {
                        switch (name) {
                            case "PixelYDimension":
                                values.put(ExifTags.TAG_EXIF_IMAGE_HEIGHT, Integer.parseInt(parser.nextText()));
                                break;
                            case "PixelXDimension":
                                values.put(ExifTags.TAG_EXIF_IMAGE_WIDTH, Integer.parseInt(parser.nextText()));
                                break;
                        }
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return values;
    }

    /**
     * The reader and its 16 KiB buffer are allocated once and then pointed at each new channel;
     * seek(0) is needed because neither path loads any data.
     */
    public final void open(FileNode fileNode) {
        FileChannelReader fileChannelReader = this.channelReader;
        if (fileChannelReader == null) {
            this.channelReader = new FileChannelReader(fileNode, 8192);
        } else {
            fileChannelReader.setChannel(fileNode.openReadChannel());
        }
        FileChannelReader openedReader = this.channelReader;
        this.reader = openedReader;
        openedReader.seek(0L);
    }

    /**
     * Synchronized because every call shares the reader fields. The first directory offset is
     * absolute here because the TIFF header starts at byte 0, and the file size serves as the read
     * limit. The channel is closed even on failure, while the reader object stays for the next
     * open.
     */
    public final synchronized ArrayList readMetadata(FileNode fileNode, int maxDirectories) throws IOException {
        try {
            open(fileNode);
            int firstIfdOffset = readTiffHeader(42, this.reader.getBuffer());
            this.reader.seek(firstIfdOffset);
            return readIfds(0, (int) this.reader.getSize(), maxDirectories);
        } finally {
            this.reader.close();
        }
    }

    /**
     * Each next-directory offset is relative to base, so with base 12 and a next offset of 500 the
     * reader seeks to 512. Reading stops after maxCount directories, at an offset of zero or less,
     * or when the seek fails. At least one directory is always read.
     */
    public final ArrayList readIfds(int base, int limit, int maxCount) throws IOException {
        ArrayList directories = new ArrayList(4);
        while (directories.size() < maxCount) {
            ImageFileDirectory imageFileDirectory = new ImageFileDirectory(base);
            imageFileDirectory.read(this.reader, limit);
            directories.add(imageFileDirectory);
            int nextOffset = imageFileDirectory.nextIfdOffset;
            if (nextOffset <= 0 || !this.reader.seek(base + nextOffset)) {
                break;
            }
        }
        return directories;
    }

    /**
     * Expects open to have been called with the reader at the start of the stream. Ten bytes cover
     * the start marker, the first marker, its length and a four-byte signature. Returns null when
     * nothing usable is found.
     */
    public final ArrayList readJpegMetadata() throws IOException {
        ByteBuffer buffer = this.reader.getBuffer();
        buffer.order(ByteOrder.BIG_ENDIAN);
        boolean available = this.reader.ensureAvailable(10);
        ArrayList directories = null;
        if (available) {
            if (buffer.getShort() != -40) {
                throw new IOException("Not JPEG");
            }
            short marker = buffer.getShort();
            directories = null;
            ImageFileDirectory firstDirectory = null;
            while (true) {
                // Lengths are unsigned 16-bit and include the two length bytes, so a length of 16
                // read ending at position 6 gives segmentEnd 20.
                int segmentLength = buffer.getShort() & 65535;
                int segmentEnd = (int) this.reader.getPosition() + segmentLength - 2;
                if (marker != -32 && marker != -31) {
                    // start of frame, baseline or progressive
                    if (marker == -64 || marker == -62) {
                        // One byte is skipped, then height is read before width; the dimensions go
                        // into the first directory and end the search at once.
                        this.reader.ensureAvailable(5);
                        buffer.get();
                        int height = buffer.getShort() & 65535;
                        int width = buffer.getShort() & 65535;
                        if (directories == null) {
                            directories = new ArrayList(1);
                        }
                        ImageFileDirectory imageFileDirectory;
                        if (directories.isEmpty()) {
                            imageFileDirectory = new ImageFileDirectory(0);
                            directories.add(imageFileDirectory);
                        } else {
                            imageFileDirectory = (ImageFileDirectory) directories.get(0);
                        }
                        imageFileDirectory.setValue(ExifTags.TAG_EXIF_IMAGE_WIDTH, width);
                        imageFileDirectory.setValue(ExifTags.TAG_EXIF_IMAGE_HEIGHT, height);
                        return directories;
                    }
                } else {
                    // The mark lets the signature be re-read once it is known which kind of
                    // segment this is.
                    buffer.mark();
                    int signature = buffer.getInt();
                    if (signature == 1165519206) {
                        buffer.reset();
                        // The 14 bytes cover the four-byte signature, two skipped bytes and the
                        // eight-byte TIFF header.
                        if (!this.reader.ensureAvailable(14)) {
                            directories = null;
                        } else {
                            ByteBuffer exifBuffer = this.reader.getBuffer();
                            if (exifBuffer.getInt() != 1165519206) {
                                throw new IOException("Expected \"Exif\"");
                            }
                            exifBuffer.position(exifBuffer.position() + 2);
                            // Directory offsets inside the segment are relative to this position,
                            // the start of the TIFF header.
                            int tiffStart = (int) this.reader.getPosition();
                            int firstIfdOffset = readTiffHeader(42, exifBuffer);
                            // readTiffHeader has already consumed eight bytes from the header
                            // start, so only the rest of the offset is skipped.
                            this.reader.skip(firstIfdOffset - 8);
                            // Directories are bounded by the segment end and capped at two.
                            directories = readIfds(tiffStart, segmentEnd, 2);
                        }
                    } else if (signature == 1246124120) {
                        // After one skipped byte, a further byte must match. If it does, a second
                        // directory records where the rest of the segment starts and how long it
                        // is, behind an empty first directory.
                        buffer.get();
                        if (buffer.get() != 16) {
                            directories = null;
                        } else {
                            ArrayList thumbnailDirectories = new ArrayList(2);
                            thumbnailDirectories.add(new ImageFileDirectory(0));
                            ImageFileDirectory thumbnailDirectory = new ImageFileDirectory(0);
                            thumbnailDirectory.setValue(ExifTags.TAG_JPEG_OFFSET, (int) this.reader.getPosition());
                            thumbnailDirectory.setValue(ExifTags.TAG_JPEG_LENGTH, segmentEnd - (int) this.reader.getPosition());
                            thumbnailDirectories.add(thumbnailDirectory);
                            directories = thumbnailDirectories;
                        }
                    }
                }
                // A width and a height in the first directory, each between 1 and 131071, count as
                // enough to stop.
                if (directories != null && !directories.isEmpty()) {
                    firstDirectory = (ImageFileDirectory) directories.get(0);
                }
                if (firstDirectory != null) {
                    Number width = firstDirectory.getNumber(ExifTags.TAG_EXIF_IMAGE_WIDTH);
                    if (width != null && width.intValue() > 0 && width.intValue() < 131072) {
                        Number height = firstDirectory.getNumber(ExifTags.TAG_EXIF_IMAGE_HEIGHT);
                        if (height != null && height.intValue() > 0 && height.intValue() < 131072) {
                            return directories;
                        }
                    }
                }
                // Moves to the next segment; eight bytes must follow for its marker, length and
                // signature, or what was found so far is returned.
                if (!this.reader.seek(segmentEnd) || !this.reader.ensureAvailable(8)) {
                    return directories;
                }
                // readTiffHeader may have switched the buffer to little-endian, so markers must be
                // read big-endian again.
                buffer.order(ByteOrder.BIG_ENDIAN);
                marker = buffer.getShort();
            }
        }
        return directories;
    }
}
