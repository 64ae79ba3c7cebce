/*
 * Holds a cached value with its accounted size and an uptime-based last-access time that reads
 * refresh.
 */
package image.decode;

import android.os.SystemClock;

public final class CacheEntry {

    public final Object value;
    public final int size;
    public long lastAccess = SystemClock.uptimeMillis();

    public CacheEntry(final int size, final Object value) {

        super();
        this.value = value;
        this.size = size;
    }
}
