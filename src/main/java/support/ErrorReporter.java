package support;

import androidx.emoji2.text.x_2;

import java.io.File;

import storage.file.FileHolder;

/**
 * The app's own code under a minified name, merged by kind. Kind 8: the (id, mtime) key of a local
 * file (LocalFile.metadataCache, LocalFileHandle.keyFactory); FileKeyFactory overrides computeKey
 * with the inode from Os.stat and falls back to this one. Kind 6 is TrackListFragment's id source
 * (its role goes here too).
 */
public class ErrorReporter implements app.ui.ItemIdProvider {
    public final int kind;

    public ErrorReporter(int kind) {
        this.kind = kind;
    }

    /** Kind 6: the stable id of a grouped track list row. */
    @Override
    public long getId(Object item) {
        return ((app.batch.FolderNode) item).id;
    }

    public x_2 load(FileHolder holder) {
        return computeKey(holder);
    }

    public x_2 computeKey(FileHolder holder) {
        File file = holder.getFile();
        return new x_2(file.getAbsolutePath().hashCode() & 0xFFFFFFFFL, file.lastModified());
    }
}
