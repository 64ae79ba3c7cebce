/*
 * Maps a list item to a long ID.
 */
package app.ui;

public interface ItemIdProvider {
    long getId(Object item);
}
