/*
 * Loads the file node behind a media entry and exposes the current one.
 */
package app.batch;

import java.io.IOException;

import storage.file.FileNode;
import app.media.metadata.MediaEntry;

public interface FileSource {

    FileNode loadItem(MediaEntry item) throws IOException;

    FileNode getCurrentItem();
}
