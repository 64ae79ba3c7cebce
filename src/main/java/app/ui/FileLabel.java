/*
 * Wraps a file node so that its toString, which list adapters display, gives the name as
 * FileTypeDetector.getBaseName returns it.
 */
package app.ui;

import media.metadata.FileTypeDetector;
import storage.file.FileNode;

public final class FileLabel {

    public final FileNode file;
    public FileLabel(FileNode file) {
        this.file = file;
    }

    @Override
    public final String toString() {
        return FileTypeDetector.getBaseName(file.getName());
    }
}
