/*
 * Declares a name, a path and a state string for some location.
 */
package storage.file;

public interface PathInfo {
	String getName();

	String getPath();

	String getState();
}
