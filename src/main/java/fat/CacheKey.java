package fat;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Equality and hash follow only the wrapped key. Ordering gives 0 for equal keys and otherwise
 * sorts by the keys' hashes, so a lookup key finds its equal. Unequal keys of one hash fall back
 * on the serial.
 */
public final class CacheKey implements Comparable {
    public static final AtomicInteger idCounter = new AtomicInteger(0);
    public final int serial;
    public final Object key;

    public CacheKey(Object key) {
        // The counter is global, so every instance, lookup keys included, takes a fresh serial.
        this.serial = idCounter.getAndIncrement();
        this.key = key;
    }


    @Override
    public final int compareTo(Object another) {
        CacheKey sp = (CacheKey) another;
        if (this.key.equals(sp.key)) {
            return 0;  // if the keys are equal, we always want them equal
        } else if (this.key.hashCode() != sp.key.hashCode()) {
            return Integer.compare(this.key.hashCode(), sp.key.hashCode());
        } else if (this.serial < sp.serial) {
            return -1;
        } else if (this.serial > sp.serial) {
            return 1;
        } else {
            return 0;
        }

    }


    @Override
    public final boolean equals(Object other) {
        if (other instanceof CacheKey) {
            CacheKey key1 = (CacheKey) other;
            return this.key.equals(key1.key);
        }
        return false;
    }


    @Override
    public final int hashCode() {
        return key.hashCode();
    }
}
