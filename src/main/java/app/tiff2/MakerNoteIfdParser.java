/*
 * Requests two directories from the shared reader and reads orientation from the first on every
 * call, even when an extractor already exists. Without an extractor it also reads size tags and
 * GPS from the first directory, focal length from the second when present, and the rotation byte.
 * It returns an ImageInfo only when fullEXIF is true.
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

public final class MakerNoteIfdParser extends ExifReader {
  public static final int DEFAULT_FLAGS = 0;

  @Override
  public ImageInfo parseInfo(boolean fullEXIF) throws IOException {
    ArrayList<ImageFileDirectory> directories = MetadataReader.READER.readMetadata(file, 2);
    ImageFileDirectory mainIfd = directories.get(0);
    readOrientation(mainIfd);
    if (!hasExtractor()) {
      readSizeTags(mainIfd, ExifTags.TAG_JPEG_OFFSET, ExifTags.TAG_JPEG_LENGTH, 0);
      MetadataReader.readGps(rotatedInfo, mainIfd, ExifTags.TAG_EXIF_IMAGE_WIDTH, ExifTags.TAG_EXIF_IMAGE_HEIGHT);
      if (directories.size() > 1) {
        readFocalLength(directories.get(1));
      }
      setRotationByte(mainIfd.getByte(ExifTags.TAG_ORIENTATION));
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

  public MakerNoteIfdParser(storage.file.FileNode file) {
    super(file);
  }
}
