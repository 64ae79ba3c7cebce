/*
 * Reads the main directory and its sub-directories to gather preview size, GPS, focal length and
 * orientation, skipping all of it once an extractor is set. Every optional directory is guarded by
 * a size, null or emptiness check, so files without them still parse. It returns an ImageInfo
 * built from the main directory only when fullEXIF is true.
 */
package app.tiff2;

import java.io.IOException;
import java.util.ArrayList;

import media.metadata.EmptyValue;
import media.metadata.ExifTags;
import media.metadata.ImageFileDirectory;
import media.metadata.ImageSize;

import app.media.metadata.ExifReader;
import app.media.metadata.ImageInfo;
import app.media.metadata.MetadataReader;

public final class InteropIfdParser extends ExifReader {
  public static final int DEFAULT_FLAGS = 0;

  @Override
  public ImageInfo parseInfo(boolean fullEXIF) throws IOException {
    ArrayList<ImageFileDirectory> directories = MetadataReader.READER.readMetadata(file, 2);
    ImageFileDirectory mainIfd = directories.get(0);
    ArrayList<ImageFileDirectory> subDirectories = mainIfd.subDirectories;
    if (!hasExtractor()) {
      readOrientation(mainIfd);
      if (subDirectories.isEmpty()) {
        // There is no sub-directory to read size tags from, so the extractor is set to an
        // EmptyValue instead of being left unset.
        extractor = new EmptyValue();
      } else {
        ImageFileDirectory thumbnail = subDirectories.get(0);
        readSizeTags(thumbnail, ExifTags.TAG_JPEG_OFFSET, ExifTags.TAG_JPEG_LENGTH, 0);
      }
      readGpsTags(mainIfd, ExifTags.TAG_EXIF_IMAGE_WIDTH, ExifTags.TAG_EXIF_IMAGE_HEIGHT);
      if (subDirectories.size() >= 2) {
        MetadataReader.readGps(rotatedInfo, subDirectories.get(1), ExifTags.TAG_IMAGE_WIDTH, ExifTags.TAG_IMAGE_LENGTH);
      }
      if (directories.size() > 1) {
        // The second top-level directory's own sub-directories may be null or empty, and focal
        // length is read only from the first of them.
        ArrayList<ImageFileDirectory> iok = directories.get(1).subDirectories;
        if (iok != null && !iok.isEmpty()) {
          readFocalLength(iok.get(0));
        }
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

  public InteropIfdParser(storage.file.FileNode file) {
    super(file);
  }
}
