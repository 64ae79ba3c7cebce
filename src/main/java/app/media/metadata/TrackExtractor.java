/*
 * Reads JPEG-style metadata through the shared reader of MetadataReader and copies it into this
 * entry's state. parseInfo opens the file under a lock on that reader and reads the directory
 * list. When no extractor is set, it copies GPS, orientation, rating and focal length from the
 * first two directories. It builds an ImageInfo only when asked and data was read. The rating goes
 * through onOrientation into flags, which getRotation returns.
 */
package app.media.metadata;

import java.io.IOException;
import java.util.List;

import app.log.SparseArray2;
import media.metadata.AbstractImageInfo;
import media.metadata.ExifTags;
import media.metadata.ImageFileDirectory;
import media.metadata.ImageMetadataReader;
import media.metadata.JpegImageInfo;
import storage.file.FileNode;

public final class TrackExtractor extends MetadataReader {
  public static final int DEFAULT_FLAGS;
  static {
    DEFAULT_FLAGS = 0;
  }
  public byte flags;

  public TrackExtractor(FileNode file) {
    super(file, new JpegImageInfo());
  }

  @Override
  public final void onOrientation(byte orientation) {
    this.flags = orientation;
  }

  @Override
  public final byte getRotation() {
    return flags;
  }

  @Override
  public final ImageInfo parseInfo(boolean createResult) throws IOException {
    final ImageMetadataReader reader = MetadataReader.READER;
    List<ImageFileDirectory> exifDirs;
    // The shared reader is not thread safe
    synchronized (reader) {
      reader.open(file);
      try {
        exifDirs = reader.readJpegMetadata();
      } finally {
        // The reader's stream is closed even when reading throws, so an exception does not leave
        // it open for the next caller.
        reader.reader.close();
      }
    }
    ImageFileDirectory dir;
    if (exifDirs != null && !hasExtractor()) {
      // Only the first directory supplies GPS, dimensions, orientation and rating; the second, if
      // any, supplies focal length.
      dir = exifDirs.get(0);
      readGps(exifDirectory, dir, ExifTags.TAG_EXIF_IMAGE_WIDTH, ExifTags.TAG_EXIF_IMAGE_HEIGHT);
      readOrientation(dir);
      final Number rating = dir.getNumber(ExifTags.TAG_RATING);
      if (rating != null) onOrientation(rating.byteValue());
      ImageFileDirectory previewSpec;
      if (exifDirs.size() > 1) {
        previewSpec = exifDirs.get(1);
        readFocalLength(previewSpec);
      }
      final short orientationTag = ExifTags.TAG_ORIENTATION;
      final SparseArray2 tags = dir.values;
      // Compact pending removals before looking the tag up
      if (tags.garbage) {
        tags.gc();
      }
      // The orientation is written only when the tag is present, to exifDirectory and also to the
      // extractor when it is an AbstractImageInfo; otherwise earlier values stay.
      if (tags.indexOfKey(orientationTag) >= 0) {
        byte orientation = dir.getByte(ExifTags.TAG_ORIENTATION);
        if (extractor instanceof AbstractImageInfo) {
          ((AbstractImageInfo) extractor).orientationCode = orientation;
        }
        exifDirectory.orientationCode = orientation;
      }
    }
    ImageInfo info;
    // With createResult false or no directories read, null is returned, so callers must handle a
    // missing result.
    if (createResult && exifDirs != null) {
      info = new ImageInfo();
      dir = exifDirs.get(0);
      info.readFrom(dir);
      ImageInfo.checkDimensions(dir, ExifTags.TAG_EXIF_IMAGE_WIDTH, ExifTags.TAG_EXIF_IMAGE_HEIGHT);
    } else {
      info = null;
    }
    return info;
  }
}
