package image.decode;

import java.util.ArrayList;
import java.util.WeakHashMap;

public final class CacheState {
    public final WeakHashMap entries = new WeakHashMap();
    // Weak references to keys that are evicted first when the cache grows too large.
    public final ArrayList recentKeys = new ArrayList();

    public int currentSize;
    /**
     * Upper bound in bytes on the summed entry sizes tracked by currentSize.
     */
    public final int maxSize = 1048576;
}
