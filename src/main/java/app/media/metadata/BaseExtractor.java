/*
 * Base for media entries that carry an optional metadata extractor and turn it into a result
 * wrapper. currentResult passes the extractor field to wrapExtractor, which asks findSource for a
 * data source and falls back to ImageInfoWrapper.DEFAULT when none comes back. Subclasses supply
 * thumbnail creation, and a static helper looks up a MediaStore row id by file path.
 */
package app.media.metadata;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.text.DateFormat;

import media.metadata.ImageInfoWrapper;
import media.metadata.MetadataReaderFactory;
import media.metadata.SizeProvider;
import media.metadata.SourceSupplier;
import storage.file.DataSource;

public abstract class BaseExtractor extends MediaEntry implements SizeProvider {
  public static final String[] ID_PROJECTION = {MediaStore.MediaColumns._ID};

  static {
    DateFormat.getDateInstance();
    new File("MediaStore");
  }

  public media.metadata.ImageInfo extractor;

  /**
   * Returns the _ID of the first row whose DATA column equals path, or Long.MIN_VALUE when the
   * query returns null or no rows; a non-null cursor is closed on both branches.
   */
  public static long queryIdByPath(String path, ContentResolver resolver, Uri uri) {
    long id;
    final Cursor idCur = resolver.query(uri, ID_PROJECTION,
        MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
    if (idCur != null) {
      if (idCur.moveToFirst()) id = idCur.getLong(0);
      else id = Long.MIN_VALUE;
      idCur.close();
    } else id = Long.MIN_VALUE;
    return id;
  }

  @Override
  public boolean equals(Object obj) {
    // Only another BaseExtractor can be equal, and the rest of the comparison is left to
    // MediaEntry.
    if (obj instanceof BaseExtractor) return super.equals(obj);
    return false;
  }

  public abstract MetadataResult createThumbnail(Context context);

  public ImageInfoWrapper getResult() {
    return currentResult();
  }

  public final DataSource findSource(media.metadata.ImageInfo extractor) {
    // SourceSupplier is tested first, so an extractor implementing both interfaces gives its own
    // source rather than a reader over file; a null extractor fails both tests and yields null.
    if (extractor instanceof SourceSupplier) return ((SourceSupplier) extractor).getSource();
    else if (extractor instanceof MetadataReaderFactory) return ((MetadataReaderFactory) extractor).createReader(file);
    else return null;
  }

  public ImageInfoWrapper wrapExtractor(media.metadata.ImageInfo extractor) {
    DataSource source = findSource(extractor);
    if (source == null) return ImageInfoWrapper.DEFAULT;
    else return new ImageInfoWrapper(extractor, source);
  }

  public final ImageInfoWrapper currentResult() {return wrapExtractor(extractor);}

  public Object getSourceValue() {return file.getId();}

  public final boolean hasExtractor() {return extractor != null;}

  @Override
  public final String toString() {return file.toString();}

  protected BaseExtractor(storage.file.FileNode file) {
    super(file);
  }
}
