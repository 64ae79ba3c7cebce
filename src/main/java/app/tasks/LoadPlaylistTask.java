package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.batch.PlaylistLoader;
import app.batch.ScanControl;
import app.media.metadata.MediaEntry;
import storage.file.FileNode;

/**
 * Saves the edited playlist (PlayListEditFragment): one line per track, its path from the volume
 * root, which PlaylistLoader reads back. The callback's resume() then runs on the main thread;
 * a write error goes to its logError instead.
 */
public final class LoadPlaylistTask implements Runnable {
    public final PlaylistLoader playlist;
    public final ScanControl callback;
    public final List entries;
    public final int kind;

    public LoadPlaylistTask(PlaylistLoader playlist, ScanControl callback, List entries, int kind) {
        this.playlist = playlist;
        this.callback = callback;
        this.entries = entries;
        this.kind = kind;
    }

    public static byte[] toM3u(List entries) {
        final StringBuilder text = new StringBuilder();
        for (Object entry : entries) {
            text.append(((MediaEntry) entry).file.getPath()).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void run() {
        final FileNode file = playlist.playlistFile;
        // Without entries (ActionViewModel.scanPlaylists) the tracks queued on the loader are
        // added after the lines that the file already holds.
        final List tracks = entries != null ? entries : playlist.getItemsCopy();
        try {
            final ByteBuffer data;
            if (entries == null && file.exists()) {
                data = ByteBuffer.allocate((int) file.getLength() + toM3u(tracks).length);
                try (FileChannel old = file.openReadChannel()) {
                    while (old.read(data) > 0) {
                        // read the whole file
                    }
                }
                data.put(toM3u(tracks)).flip();
            } else {
                data = ByteBuffer.wrap(toM3u(tracks));
            }
            try (FileChannel channel = file.openWriteChannel()) {
                channel.truncate(0);
                while (data.hasRemaining()) {
                    channel.write(data);
                }
            }
        } catch (IOException e) {
            callback.logError(file.getName(), e);
            return;
        }
        if (entries != null) playlist.onPlaylistsReady(entries);
        new Handler(Looper.getMainLooper()).post(callback::resume);
    }
}
