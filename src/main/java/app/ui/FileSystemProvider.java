/*
 * Gives a MediaSource with no items that reports the file system of the MediaListFragment it
 * wraps.
 */
package app.ui;

import com.lorsalor.fs.IFileSystem;

import app.batch.MediaSource;
import app.media.metadata.MediaEntry;

import java.util.Collection;
import java.util.Collections;

/**
 * A {@link MediaSource} without items that forwards {@link #getFileSystem()} to the
 * {@link MediaListFragment}
 */
public final class FileSystemProvider implements MediaSource {
    public final MediaListFragment delegate;

    public FileSystemProvider(final MediaListFragment delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Collection<MediaEntry> getItems() {
        // The shared empty set is immutable, so callers can't add to it.
        return Collections.EMPTY_SET;
    }

    @Override
    public final IFileSystem getFileSystem2() {
        // Asked on each call, so it follows the fragment's current file system.
        return delegate.getFileSystem2();
    }
}
