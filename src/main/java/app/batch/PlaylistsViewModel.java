/*
 * View model for the top-level library sections. On construction it reports three fixed section
 * entries and adds a Now playing entry when the playback queue is non-empty. It also rewires its
 * playlist loader so that the loader's results arrive through a PlaylistSink, which appends a
 * Playlists section to this model.
 */
package app.batch;

import android.app.Application;

import com.lanmebex.nexususb.importer.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.ui.PlaybackController;

public final class PlaylistsViewModel extends ObservableListViewModel {
    /**
     * Static entries, so every instance reports these same three RangeEntry objects.
     */
    public static final RangeEntry[] SECTIONS = {
            new RangeEntry(R.string.artists, R.drawable.ic_person_white_24dp, 0xFF0000FF),
            new RangeEntry(R.string.albums, R.drawable.ic_disc_white_24dp, 0xFFFF0000),
            new RangeEntry(R.string.allAudio, R.drawable.ic_library_music_white_24dp, 0xFF00FF00)};
    public final PlaylistLoader2 playlistLoader;
    public final PlaylistSink playlistSink;

    public PlaylistsViewModel(Application application, PlaylistLoader2 loader) {
        super(application);
        this.playlistSink = new PlaylistSink(this);
        this.playlistLoader = loader;
        loadSections();
    }

    @Override
    public void setListener(ScanResultListener callback) {
        super.setListener(callback);
        // Clearing this model's listener also clears the loader's listener; a non-null callback
        // leaves the loader alone.
        if (callback == null) playlistLoader.setListener(null);
    }

    public void loadSections() {
        onPlaylistsReady(Arrays.asList(SECTIONS));
        // While a play queue is loaded, a Now playing section holds its count.
        final PlaybackController playbackController = PlaybackController.getInstance(null);
        // getInstance(null) may return null, and then no Now playing entry is added.
        if (playbackController != null) {
            // Only the queue's size is read, through an unmodifiable view.
            List queue = Collections.unmodifiableList(playbackController.items);
            if (!queue.isEmpty()) {
                RangeEntry nowPlaying = new RangeEntry(R.string.nowPlaying, R.drawable.ic_play_arrow_white_48dp,
                        0xFF00FFFF);
                nowPlaying.count = queue.size();
                add(nowPlaying);
            }
        }

        // Unwrap any filter so the sections reach the real listener
        ScanResultListener listener = this.listener;
        if (listener instanceof FilteringResultSink) {
            listener = ((FilteringResultSink) listener).delegate;
        }
        setListener(listener);
        // The loader's listener is cleared before the PlaylistSink is set. The sink then adds the
        // Playlists section to this model when the loader reports.
        playlistLoader.setListener(null);
        playlistLoader.setListener(playlistSink);
    }
}
