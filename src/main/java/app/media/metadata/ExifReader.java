/*
 * Base for readers that keep two image-info objects in step: exifDirectory from MetadataReader and
 * rotatedInfo. Subclasses feed parsed directories through the read methods, which copy size,
 * orientation and rotation into both, and getSize prefers rotatedInfo's size whenever it is known.
 */
package app.media.metadata;

import media.metadata.AbstractImageInfo;
import media.metadata.EmptyValue;
import media.metadata.ImageFileDirectory;
import media.metadata.ImageSize;
import media.metadata.OffsetValue;
import storage.file.FileNode;

public abstract class ExifReader extends MetadataReader {
    public final RawReaderFactory rotatedInfo = new RawReaderFactory();

    public ExifReader(FileNode file) {
        super(file, new EmptyValue());
    }

    public final void readGpsTags(ImageFileDirectory directory, Short latitudeRef, Short longitudeRef) {
        readGps(exifDirectory, directory, latitudeRef, longitudeRef);
        // Copies whatever size exifDirectory now holds, so an earlier size is carried over even
        // when readGps found neither tag.
        rotatedInfo.size = exifDirectory.size;
    }

    public final void setRotationByte(byte code) {
        if (extractor instanceof AbstractImageInfo) {
            ((AbstractImageInfo) extractor).orientationCode = code;
        }
        exifDirectory.orientationCode = code;
        rotatedInfo.orientationCode = code;
    }

    @Override
    public final ImageSize getSize() {
        ImageSize order = rotatedInfo.size;
        return order == ImageSize.UNKNOWN ? exifDirectory.size : order;
    }

    public final void readSizeTags(ImageFileDirectory directory, Short widthId,
                            Short heightId, int jpegBaseOffset) {
        // A missing width tag falls back to -1 - jpegBaseOffset, making jpegOffset -1 so the
        // positive check rejects it; base 12 with tag value 500 gives 512.
        int jpegOffset = jpegBaseOffset +
                directory.getInt(widthId, -1 - jpegBaseOffset);
        int jpegLength = directory.getInt(heightId, -1);
        if(jpegOffset > 0 && jpegLength > 0) {
            // Replaces the EmptyValue set by the constructor, so later size and rotation writes go
            // to this OffsetValue.
            exifDirectory = OffsetValue.create(jpegLength, jpegOffset);
        }
    }

    @Override
    public final void rotate(int degrees) {
        super.rotate(degrees);
        AbstractImageInfo info = rotatedInfo;
        info.setRotation((info.getRotation() + degrees) % 360);
    }
}
