/*
 * Keeps at most 64 entries and drops the least recently accessed one when a put goes past that.
 */
package app.ixtania;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruCache extends LinkedHashMap {
    public final int maxSize;

    public LruCache() {
        // Passing true selects access order, so each get moves an entry to the newest end.
        super(64 + 1, 1, true);
        maxSize = 64;
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry eldest) {
        return size() > maxSize;
    }
}
