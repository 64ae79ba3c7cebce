/*
 * Wraps another media source and passes both item and file-system requests straight through to it.
 * The collection returned is whatever the wrapped source returns.
 */
package app.batch;

import com.lorsalor.fs.IFileSystem;

import java.util.Collection;


public final class FilteredMediaSource implements MediaSource {
    public final MediaSource source;
    public final FileSource sourceCallback;

    public FilteredMediaSource(MediaSource previous, FileSource analyticsTask) {
        source = previous;
        sourceCallback = analyticsTask;
    }

    @Override
    public Collection getItems() {
        return source.getItems();
    }

    @Override
    public IFileSystem getFileSystem2() {
        return source.getFileSystem2();
    }
}
