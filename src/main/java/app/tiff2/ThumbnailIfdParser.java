/*
 * Reads the first TIFF directory with the shared reader, seeks to the data of tag 0x2E and parses
 * the JPEG metadata stored there, appending its directories. The same tag's length and offset
 * become the extractor. The first embedded directory supplies size, GPS and the rotation byte, a
 * third directory gives focal length when present, and orientation comes from the main directory.
 */
package app.tiff2;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import media.metadata.ExifTags;
import media.metadata.ImageFileDirectory;
import media.metadata.ImageMetadataReader;
import media.metadata.OffsetValue;
import media.metadata.TagHeader;

import app.media.metadata.ExifReader;
import app.media.metadata.ImageInfo;
import app.media.metadata.MetadataReader;

public final class ThumbnailIfdParser extends ExifReader {
  public static final int DEFAULT_FLAGS = 0;

  @Override
  public ImageInfo parseInfo(boolean fullEXIF) throws IOException {
    ImageMetadataReader parser = MetadataReader.READER;
    ArrayList<ImageFileDirectory> directories;
    synchronized (parser) {
      try {
        parser.open(file);
        ByteBuffer buffer = parser.reader.getBuffer();
        ((Buffer) buffer).position(ImageMetadataReader.readTiffHeader(85, buffer));
        directories = parser.readIfds(0, (int) parser.reader.getSize(), 1);
        TagHeader header = directories.get(0).getLocation((short) 0x2E);
        parser.reader.seek(header.offset);
        List<ImageFileDirectory> embedded = parser.readJpegMetadata();
        directories.addAll(embedded);
        // The maker note is read only for full EXIF, using the bytes of the make string as its
        // signature, while the shared reader is still open.
        if (fullEXIF) {
          ImageFileDirectory embeddedIfd = embedded.get(0);
          String make = embeddedIfd.getString(ExifTags.TAG_MAKE);
          embeddedIfd.readMakerNote(parser.reader, true, make.getBytes(), 3);
        }
      } finally {
        parser.reader.close();
      }
    }
    // thumb is the first directory appended from the JPEG data, so the embedded metadata must
    // yield at least one directory for get(1) to succeed.
    ImageFileDirectory main = directories.get(0), thumb = directories.get(1);
    if (!hasExtractor()) {
      TagHeader header = main.getLocation((short) 0x2E);
      extractor = OffsetValue.create(header.length, header.offset);

      readOrientation(main);
      readGpsTags(thumb, ExifTags.TAG_EXIF_IMAGE_WIDTH, ExifTags.TAG_EXIF_IMAGE_HEIGHT);
      MetadataReader.readGps(rotatedInfo, thumb, ExifTags.TAG_ID_75, ExifTags.TAG_ID_76);
      if (directories.size() > 2) readFocalLength(directories.get(2));
      setRotationByte(thumb.getByte(ExifTags.TAG_ORIENTATION));
    }
    ImageInfo info;
    if (fullEXIF) {
      info = new ImageInfo();
      info.readFrom(main);
      ImageInfo.checkDimensions(thumb.nextDirectory, ExifTags.TAG_ID_75, ExifTags.TAG_ID_76);
    } else {
      info = null;
    }
    return info;
  }

  public ThumbnailIfdParser(storage.file.FileNode file) {
    super(file);
  }
}
