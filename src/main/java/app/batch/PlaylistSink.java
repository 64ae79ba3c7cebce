/*
 * Listener that a PlaylistsViewModel attaches to its playlist loader. When the loader reports a
 * non-empty list, the sink adds one Playlists section entry to the owner, with the list's size as
 * its count. Errors and the finish signal pass through to the owner, and batches are ignored.
 */
package app.batch;

import com.lanmebex.nexususb.importer.R;

import java.util.List;

import storage.file.FileNode;

public final class PlaylistSink implements ScanResultListener {
    public final PlaylistsViewModel owner;

    public PlaylistSink(PlaylistsViewModel owner) {
        this.owner = owner;
    }

    @Override
    public void logError(String context, Throwable t) {
        owner.logError(context, t);
    }

    @Override
    public void onBatchReady(List newItems) {
        // NO-OP
    }

    @Override
    public void onPlaylistsReady(List playlistEntries) {
        // An empty list adds no section, so zero playlists show no Playlists entry.
        if (playlistEntries.size() > 0) {
            RangeEntry section = new RangeEntry(R.string.playlists, R.drawable.ic_view_list_white_24dp,
                    0xFFFF00FF);
            // For example, three playlist files give a section with count 3.
            section.count = playlistEntries.size();
            owner.add(section);
        }
    }

    @Override
    public void onFinished() {
        owner.onFinished();
    }

    @Override
    public void add(Object entry) {
        FileNode child = ((FileNode) entry);
    }

    @Override
    public void remove(Object node) {
        FileNode child = ((FileNode) node);

    }

    @Override
    public void replaceItem(Object existing, int index, Object replacement) {
        FileNode child = ((FileNode) existing);
        FileNode args = ((FileNode) replacement);
    }

}
