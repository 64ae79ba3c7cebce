/*
 * Under the lock of the shared MetadataReader.READER, which it opens on the file and closes in
 * finally, this checks for the FUJIFILM_HEADER signature. It then reads four big-endian ints at
 * byte 84 (JPEG offset, JPEG size, region pointer, region length), skips the regions, parses the
 * JPEG metadata at the offset and stores offset and size as tags on the first directory. Outside
 * the lock, the tag readers run only when no extractor is set, and an ImageInfo is built only when
 * exif is true.
 */
package app.tiff2;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import media.metadata.ExifTags;
import media.metadata.ImageFileDirectory;
import media.metadata.ImageMetadataReader;

import app.media.metadata.ExifReader;
import app.media.metadata.ImageInfo;
import app.media.metadata.MetadataReader;

/**
 * A JPEG info directory parser.
 */
public final class BlockParser extends ExifReader {
  public static final int FLAGS = 0;

  public BlockParser(storage.file.FileNode file) {
    super(file);
  }

  /**
   * Reads a JPEG metadata header.
   *
     * @throws IOException if an I/O error occurs
     */
    @Override
    public final ImageInfo parseInfo(boolean exif) throws IOException {
      List tags = null;
      ImageInfo result = null;

      synchronized (MetadataReader.READER) {
        try {
          MetadataReader.READER.open(
              file);
          var data = MetadataReader.READER.reader.getBuffer();
          var reader =
                  MetadataReader.READER.reader;
          byte[] header = ImageMetadataReader.FUJIFILM_HEADER;
          // A file shorter than 15 bytes or with another signature leaves tags null, so the method
          // returns null.
          if (reader.ensureAvailable(15)) {
            byte[] bytes = new byte[15];
            data.get(bytes);

            if (Arrays.equals(bytes, header)) {
              reader.seek(84L);
              if (reader.ensureAvailable(24)) {
                data.order(ByteOrder.BIG_ENDIAN);
                int offset = data.getInt();
                int size = data.getInt();
                int ptr = data.getInt();
                int length = data.getInt();

                // skip the regions after the header
                reader.seek(ptr);
                int regionSize;
                // Each region is a skipped short, an unsigned 16-bit size and that many bytes, so
                // pos grows by size + 4; with length 12 and two 4-byte regions pos goes 0, 8, 16
                // and stops. A zero size or truncated data also ends the walk.
                for (int pos = 0; pos < length && reader.ensureAvailable(4); pos += regionSize) {
                  data.getShort();
                  regionSize = data.getShort() & 0xFFFF;
                  if (regionSize <= 0 || !reader.ensureAvailable(regionSize)) break;
                  data.position(data.position() + regionSize);
                  regionSize += 4;
                }

                reader.seek(offset);
                tags = MetadataReader.READER.readJpegMetadata();
                // Returning here still runs the finally block, so the reader is closed.
                if (tags == null) return null;
                ImageFileDirectory root = (ImageFileDirectory) tags.get(0);
                root.setValue(ExifTags.TAG_JPEG_OFFSET, offset);
                root.setValue(ExifTags.TAG_JPEG_LENGTH, size);
              }
            }
          }
        } finally {
          MetadataReader.READER.reader.close();
        }
      }

      if (tags == null) {
        return result;
      }
      var root = (ImageFileDirectory) tags.get(0);
      if (!hasExtractor()) {
        readSizeTags(root, ExifTags.TAG_JPEG_OFFSET, ExifTags.TAG_JPEG_LENGTH, 0);
        readOrientation(root);
        readGpsTags(root, ExifTags.TAG_EXIF_IMAGE_WIDTH, ExifTags.TAG_EXIF_IMAGE_HEIGHT);
        // A second directory is required here; a tags list with one entry fails at get(1).
        readFocalLength((ImageFileDirectory) tags.get(1));
        setRotationByte(root.getByte(ExifTags.TAG_ORIENTATION));
      }

      if (exif) {
        result = new ImageInfo();
        result.readFrom(root);
      }

      return result;
    }
}
