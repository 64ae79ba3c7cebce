package app.media.metadata;

import android.content.Context;

import androidx.lifecycle.k0_2;

public interface ExtractorFactory {
  /** The default: k0_2's role as the app's default media extractor. */
  ExtractorFactory INSTANCE = new k0_2();
  /**
   * Builds the media.metadata.ImageInfo reader for one metaFile.
   */
  media.metadata.ImageInfo createExtractor(MediaMetaFile metaFile, Context context);
}
