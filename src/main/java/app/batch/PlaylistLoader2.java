/*
 * View model that submits itself to the task executor when constructed. On that worker it lists
 * files matching EntryFilter(8) in the file system's root and in its Music directory, then reports
 * them through onPlaylistsReady.
 */
package app.batch;

import android.app.Application;
import android.os.Environment;

import com.lorsalor.fs.IFileSystem;

import java.util.ArrayList;
import java.util.Arrays;

import app.filter.EntryFilter;
import app.ui.TaskExecutor;
import storage.file.FileNode;

public final class PlaylistLoader2 extends ObservableListViewModel implements Runnable {
    public final IFileSystem fileSystem;
    public FileNode root;
    public FileNode musicDirectory;

    public PlaylistLoader2(Application application, IFileSystem fm) {
        super(application);
        this.fileSystem = fm;
        // The listing starts from the constructor but runs on the executor, not the calling
        // thread.
        TaskExecutor.getInstance().submitRunnable(this, (byte) 31);
    }

    @Override
    public void run() {
        try {
            root = fileSystem.getRoot();
            musicDirectory = root.getChild(Environment.DIRECTORY_MUSIC);
            ArrayList<FileNode> nodes = new ArrayList<>();
            FileNode[] m3u = root.listFiles(new EntryFilter(8));
            // listFiles may return null; that case is skipped rather than treated as a failure.
            if (m3u != null) {
                nodes.addAll(Arrays.asList(m3u));
            }
            // The Music child is listed only when it exists, and its files follow the root's in
            // the result.
            if (musicDirectory.exists()) {
                FileNode[] musicLists = musicDirectory.listFiles(new EntryFilter(8));
                if (musicLists != null) {
                    nodes.addAll(Arrays.asList(musicLists));
                }
            }
            onPlaylistsReady(nodes);
        } catch (Exception e) {
            // Any failure, including a missing root or Music child, is logged, and the files
            // gathered so far are not reported.
            logError("Retrieve Play Lists Failed.", e);
        }
        // onFinished runs after success or failure alike.
        onFinished();
    }
}
