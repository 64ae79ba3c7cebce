/*
 * Metadata reader that builds no result of its own: parseInfo returns null, and loadInfo runs the
 * parent load and then, for a gif or webp extension, runs a file-type check whose outcome is
 * discarded. Thumbnail creation is loadInfo with result creation turned off.
 */
package app.media.metadata;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;

import app.log.LogUtil;
import media.metadata.FileTypeDetector;
import media.metadata.JpegImageInfo;
import storage.file.FileNode;

public final class GifWebpExtractor extends MetadataReader {
  public final static int FLAGS;
  static {
    FLAGS = 0;
  }


  public GifWebpExtractor(FileNode file) {
    super(file, new JpegImageInfo());
  }

  @Override
  public final ImageInfo parseInfo(boolean createResult) {
    return null;
  }

  @Override
  public final MetadataResult createThumbnail(Context context) {
    return loadInfo(context, false);
  }

  @Override
  public final synchronized ImageInfo loadInfo(Context context, boolean createResult) {
    // The parent load runs first, and its result is returned unchanged whatever the extension
    // checks below do.
    ImageInfo loadResult = super.loadInfo(context, createResult);
    String extension = FileTypeDetector.getExtensionWithoutDot(getName());
    if ("gif".equals(extension)) {
      FileNode file = this.file;
      // Reading the table makes sure MetaFileTypes is initialised
      HashMap unused = MetaFileTypes.typeByExtension;
      try {
        FileTypeDetector.isGif(file);
      } catch (IOException e) {
        LogUtil.appendRecord(Level.WARNING, "Checking for gif", null, e);
      }
    } else if ("webp".equals(extension)) {
      FileNode file = this.file;
      HashMap unused = MetaFileTypes.typeByExtension;
      try {
        FileTypeDetector.isLittleEndianContainer(file);
      } catch (IOException e) {
        LogUtil.appendRecord(Level.WARNING, "Checking for webp", null, e);
      }
    }
    return loadResult;
  }
}
