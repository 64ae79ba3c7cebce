/*
 * Exposes DEFAULT, a shared SizedCache created with capacity 8.
 */
package app.sort;

import java.util.Comparator;

import cache.SizedCache;

public abstract class DefaultComparators implements Comparator {
    public static final SizedCache DEFAULT = new SizedCache(8);
}
