/*
 * Requests three directories from the shared MetadataReader.READER and, unless an extractor is
 * already set, takes preview size tags and GPS tags from the third, focal length from the second,
 * and orientation and the rotation byte from the first. It returns an ImageInfo filled from the
 * first directory only when fullEXIF is true, otherwise null.
 */
package app.tiff2;

import java.io.IOException;
import java.util.ArrayList;

import media.metadata.ExifTags;
import media.metadata.ImageFileDirectory;
import media.metadata.ImageSize;

import app.media.metadata.ExifReader;
import app.media.metadata.ImageInfo;
import app.media.metadata.MetadataReader;

public final class GpsIfdParser extends ExifReader {
  public static final int DEFAULT_FLAGS = 0;

  @Override
  public ImageInfo parseInfo(boolean fullEXIF) throws IOException {
    ArrayList<ImageFileDirectory> directories = MetadataReader.READER.readMetadata(file, 3);
    // get(2) needs readMetadata to return at least three entries; with fewer, ArrayList.get throws
    // IndexOutOfBoundsException.
    ImageFileDirectory mainIfd = directories.get(0), iop = directories.get(2);
    if (!hasExtractor()) {
      readSizeTags(iop, ExifTags.TAG_JPEG_OFFSET, ExifTags.TAG_JPEG_LENGTH, 0);
      readOrientation(mainIfd);
      readFocalLength(directories.get(1));
      setRotationByte(mainIfd.getByte(ExifTags.TAG_ORIENTATION));
      readGpsTags(iop, ExifTags.TAG_IMAGE_WIDTH, ExifTags.TAG_IMAGE_LENGTH);
      MetadataReader.readGps(rotatedInfo, mainIfd, ExifTags.TAG_IMAGE_WIDTH, ExifTags.TAG_IMAGE_LENGTH);
    }
    ImageInfo info;
    if (fullEXIF) {
      info = new ImageInfo();
      info.readFrom(mainIfd);
      ImageSize size = rotatedInfo.size;
    } else {
      info = null;
    }
    return info;
  }

  public GpsIfdParser(storage.file.FileNode file) {
    super(file);
  }
}
