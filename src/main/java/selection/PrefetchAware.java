/*
 * Lets a cluster run source report whether CyclicSelector should size runs from the source's own
 * run lengths.
 */
package selection;

public interface PrefetchAware {
    boolean isEnabled();
}
