/*
 * Stores and fetches byte arrays for this source's key in ResultCache. getData returns bytes only
 * when the cached object is a ByteArrayData, and null otherwise. putData wraps the bytes in a
 * ByteArrayData and sets it as Y on the entry that replaceCache returns.
 */
package image.decode;

import app.batch.ByteArrayData;
import app.batch.ResultCache;
import app.batch.Reloadable;
import app.media.metadata.MetadataReader;
import storage.file.BaseSource;
import storage.file.DataSource;

public final class PersistentCacheEntry extends BaseSource {

    public final ResultCache store;


    public PersistentCacheEntry(final MetadataReader request, final DataSource file, final ResultCache store) {

        super(request, file);
        this.store = store;
    }

    @Override
    public final byte[] getData() {

        byte[] data = null;

        Reloadable mirror = ResultCache.findCached(this.key);

        if (mirror instanceof ByteArrayData) {

            data = ((ByteArrayData) mirror).data;
        }

        return data;
    }

    @Override
    public final void putData(final byte[] data) {

        Reloadable mirror = new ByteArrayData(data);
        ResultCache.replaceCache(this.key).Y = mirror;
    }
}
