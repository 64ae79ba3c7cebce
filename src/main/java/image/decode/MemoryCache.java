/*
 * Caches small byte arrays under this source's key in one CacheState shared by all instances, and
 * passes a device context on to the wrapped source when it accepts one. putData adds an entry,
 * then brings currentSize under maxSize in two passes. The first evicts keys queued in recentKeys.
 * If the cache is still too large, the second recounts the live entries and evicts the least
 * recently used. That second pass also queues some survivors for the first pass of a later call.
 */
package image.decode;

import android.content.Context;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.media.metadata.BaseExtractor;
import app.media.metadata.ContextAware;
import storage.file.BaseSource;
import storage.file.DataSource;

public final class MemoryCache extends BaseSource implements ContextAware {

    /**
     * 262144 bytes; larger arrays are not cached at all.
     */
    private static final int ENTRY_SIZE_LIMIT = 1 << 18;
    public static final CacheState CACHE = new CacheState();

    protected MemoryCache() {

        super(null, null);
    }

    public MemoryCache(final BaseExtractor rules, final DataSource source) {

        super(rules, source);
    }

    @Override
    public final void setContext(final Context deviceContext) {

        if (this.source instanceof ContextAware) {

            ((ContextAware) this.source).setContext(deviceContext);
        }
    }

    @Override
    public final byte[] getData() {

        final CacheEntry cacheEntry = (CacheEntry) CACHE.entries.get(this.key);

        byte[] result = null;

        if (cacheEntry != null) {

            // Reads refresh lastAccess, which the eviction sort orders by.
            cacheEntry.lastAccess = SystemClock.uptimeMillis();
            result = (byte[]) cacheEntry.value;
        }

        return result;
    }

    @Override
    public final void putData(final byte[] data) {

        if (data.length <= ENTRY_SIZE_LIMIT) {

            final CacheState cache = CACHE;
            // Example: a 1000-byte array is accounted as 1028. Replacing an existing key changes
            // currentSize only by the difference.
            final CacheEntry cacheEntry = new CacheEntry(20 + 8 + data.length, data);
            final CacheEntry previous = (CacheEntry) cache.entries.put(this.key, cacheEntry);
            cache.currentSize += cacheEntry.size - (previous != null ? previous.size : 0);

            while (cache.currentSize > cache.maxSize && !cache.recentKeys.isEmpty()) {

                // recentKeys is appended oldest-last, so popping from the end drops the oldest
                // queued keys first. Keys that were already collected are skipped.
                final Object oldKey = ((WeakReference) cache.recentKeys.remove(cache.recentKeys.size() - 1)).get();

                if (oldKey != null) {

                    final CacheEntry entry = (CacheEntry) cache.entries.remove(oldKey);

                    if (entry != null) {

                        cache.currentSize -= entry.size;
                    }
                }
            }

            if (cache.currentSize > cache.maxSize) {

                // WeakHashMap drops entries whose keys were collected without touching
                // currentSize, so the total is recounted from the live entries.
                int newCacheSize = 0;
                final Set entries = cache.entries.entrySet();
                final ArrayList<Map.Entry> sorted = new ArrayList<>(entries.size());
                Iterator<Map.Entry<Object, CacheEntry>> it = entries.iterator();

                while (it.hasNext()) {

                    final Map.Entry<Object, CacheEntry> next = it.next();
                    newCacheSize += next.getValue().size;
                    sorted.add(next);
                }

                final int mapSize = sorted.size();
                cache.currentSize = newCacheSize;

                if (cache.currentSize > cache.maxSize) {

                    // Most recently used first, so the oldest entries sit at the end.
                    Collections.sort(sorted, (first, second) -> Long.compare(
                            ((CacheEntry) second.getValue()).lastAccess,
                            ((CacheEntry) first.getValue()).lastAccess));

                    // Here currentSize equals the sum of the sizes in sorted, so it falls to
                    // maxSize or below before the list empties.
                    while (cache.currentSize > cache.maxSize) {

                        final Map.Entry<Object, CacheEntry> next = sorted.remove(sorted.size() - 1);
                        cache.currentSize -= next.getValue().size;
                        cache.entries.remove(next.getKey());
                    }

                    // Only survivors at or past seven eighths of the old count are queued.
                    // Example: 16 entries with one evicted leave 15, and only index 14 is queued;
                    // two or more evictions queue nothing.
                    final int lastAccess = Math.max(0, mapSize - mapSize / 8);
                    for (int i = lastAccess; i < sorted.size(); ++i) {
                        Object key = sorted.get(i).getKey();
                        if (key != null) {
                            cache.recentKeys.add(new WeakReference<>(key));
                        }
                    }
                }
            }
        }
    }
}
