/*
 * Carries the items for a batch action together with their source. In mode 0 the source is an
 * activity; in mode 1 it is a file system. getFileSystem2 returns the file system only in mode 1
 * and null in mode 0.
 */
package app.ui;

import app.batch.MediaSource;
import app.media.metadata.MediaEntry;
import com.lorsalor.explorer.UsbExplorerActivity;
import com.lorsalor.fs.IFileSystem;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A list of items together with the activity or the file system they come from.
 */
public final class FileSelection implements MediaSource {

    public final Object source;
    public final List files;
    public int mode = 0;
    public FileSelection(UsbExplorerActivity activity, List files) {
        source = activity;
        this.files = files;
    }

    public FileSelection(List files, IFileSystem fileSystem) {
        mode = 1;
        this.files = files;
        source = fileSystem;
    }

    public FileSelection(MediaEntry file, IFileSystem fileSystem) {
        // Single-entry form. Collections.singletonList is immutable, and getItems returns this
        // same list, so callers cannot add to it.
        this(Collections.singletonList(file),fileSystem);
    }

    @Override
    public final Collection getItems() {
        return files;
    }

    @Override
    public final IFileSystem getFileSystem2() {
        switch (mode) {
        case 0:
            return null;
        default:
            return (IFileSystem) source;
        }
    }
}
