/*
 * Reads TIFF directories through the shared MetadataReader.READER, locked and closed in finally,
 * starting at the offset returned by readTiffHeader with marker 42. If the first directory holds a
 * TAG_DNG_PRIVATE_DATA header whose first 7 bytes match PENTAX_HEADER, one more directory is read
 * from inside that data, bounded by its end, and appended to tags. Outside the lock, when no
 * extractor is set, it reads size and tag data from the root's sub-directories and can take a
 * thumbnail extractor from the second directory.
 */
package app.tiff2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import media.metadata.ExifTags;
import media.metadata.ImageFileDirectory;
import media.metadata.ImageMetadataReader;
import media.metadata.ImageSize;
import media.metadata.OffsetValue;
import media.metadata.TagHeader;

import app.media.metadata.ExifReader;
import app.media.metadata.ImageInfo;
import app.media.metadata.MetadataReader;

/**
 * A TIFF directory parser.
 */
public final class ExtentParser extends ExifReader {
  public static final int FLAGS = 0;

  public ExtentParser(storage.file.FileNode file) {
    super(file);
  }

  /**
   * Reads the metadata directories of the file, including a directory found in the private data.
   *
     * @throws IOException if an I/O error occurs
     */
    @Override
    public final ImageInfo parseInfo(boolean exif) throws IOException {
      ImageMetadataReader parser = MetadataReader.READER;
      ArrayList tags;
      ImageInfo result = null;
      synchronized (parser) {
        try {
          parser.open(file);
          ByteBuffer buffer = parser.reader.getBuffer();
          int offset = ImageMetadataReader.readTiffHeader(42, buffer);
          parser.reader.seek(offset);
          tags = parser.readIfds(0, (int) parser.reader.getSize(), 1);
          var root = (ImageFileDirectory) tags.get(0);
          // values.get returns Object, so anything other than a TagHeader, including a missing
          // tag, means no private directory is read.
          Object obj = root.values.get(ExifTags.TAG_DNG_PRIVATE_DATA);
          TagHeader privateData =
                  (obj instanceof TagHeader)
                          ? (TagHeader) obj
                          : null;

          if (privateData != null) {
            parser.reader.seek(privateData.offset);
            byte[] header = ImageMetadataReader.PENTAX_HEADER;
            byte[] bytes = new byte[7];
            buffer.get(bytes);
            if (Arrays.equals(bytes, header)) {
              // Skips the 7 signature bytes and 3 more before the directory starts.
              parser.reader.seek(privateData.offset + 10);
              var child =
                      new ImageFileDirectory(privateData.offset);
              child.readDirectory(
                  parser.reader,
                  buffer,
                  privateData.offset + privateData.length);
              tags.add(child);
            }
          }
        } finally {
          parser.reader.close();
        }
      }

      var root = (ImageFileDirectory) tags.get(0);
      var subDirs = root.subDirectories;
      // At least one sub-directory must exist even when an extractor is already set, or get(0)
      // throws.
      var sub0 = (ImageFileDirectory) subDirs.get(0);
      if (!hasExtractor()) {
        var sub1 = (ImageFileDirectory) subDirs.get(1);
        readSizeTags(sub1, ExifTags.TAG_STRIP_OFFSETS, ExifTags.TAG_STRIP_BYTE_COUNTS, 0);
        readOrientation(root);
        readGpsTags(sub1, ExifTags.TAG_IMAGE_WIDTH, ExifTags.TAG_IMAGE_LENGTH);
        MetadataReader.readGps(
            rotatedInfo, sub0, ExifTags.TAG_IMAGE_WIDTH, ExifTags.TAG_IMAGE_LENGTH);
        if (tags.size() > 1) {
          var thumb = (ImageFileDirectory) tags.get(1);
          // image offset (tag 4) and length (tag 3) of the second directory
          int thumbOffset =
              thumb.getInt((short) 4, -1 - thumb.baseOffset)
                  + thumb.baseOffset;
          int thumbLength =
              thumb.getInt((short) 3, -1);
          // extractor is replaced only when both offset and length are positive.
          if (thumbOffset > 0 && thumbLength > 0) {
            extractor = OffsetValue.create(thumbLength, thumbOffset);
          }
          Object value = thumb.values.get((short) 2);
          // A single value is wrapped; the size is set only when both width and height are present.
          Object[] sizeArray =
                  (value instanceof Object[])
                          ? (Object[]) value
                          : (value == null) ? null : new Object[] {value};
          if (sizeArray != null && sizeArray.length > 1) {
            // Entries must be Numbers; the first two are taken as width and height.
            var width = ((Number) sizeArray[0]).intValue();
            var height = ((Number) sizeArray[1]).intValue();
            extractor.setSize(new ImageSize(width, height));
          }
        }
        setRotationByte(root.getByte(ExifTags.TAG_ORIENTATION));
      }
      if (exif) {
        result = new ImageInfo();
        result.readFrom(root);
        var dims = rotatedInfo.size;
      }
      return result;
    }
}
