/*
 * Declares an object that exposes a java.io.File, which FileKeyFactory stats.
 */
package storage.file;

import java.io.File;

public interface FileHolder {

	File getFile();
}
