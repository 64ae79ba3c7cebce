/*
 * Contract for objects that can be told to reload.
 */
package app.batch;

public interface Reloadable {
    void reload();
}
