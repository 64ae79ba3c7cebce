package app.media.metadata;

import android.content.Context;

import shared.IndexedFactory;

public interface ExtractorFactory {
  IndexedFactory INSTANCE = new IndexedFactory(9);
  /**
   * Builds the media.metadata.ImageInfo reader for one metaFile.
   */
  media.metadata.ImageInfo createExtractor(CollationSecurityHash metaFile, Context context);
}
