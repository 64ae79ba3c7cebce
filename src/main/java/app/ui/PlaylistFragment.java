/*
 * Lists the playlists of the fragment's file system and opens the tapped one in an audio player.
 * onCreateView builds the sorted adapter; only when a file system is available does it fetch the
 * playlist loader from the activity and attach the adapter. onStart and onStop then attach and
 * detach a ListUpdateHandler on that loader, so updates reach the adapter only while the fragment
 * is started.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.batch.PlaylistLoader2;
import com.lorsalor.explorer.UsbExplorerActivity;
import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.FileSystemManager;
import com.lanmebex.nexususb.importer.R;
import storage.file.FileNode;

import java.io.IOException;

public class PlaylistFragment
        extends BaseFileFragment<FileNode> {
    public PlaylistLoader2 playlists;
    public SortedItemAdapter playlistAdapter;

    @Override
    public void onStart() {
        super.onStart();
        if (playlists != null) {
            playlists.setListener(new ListUpdateHandler(
                    playlistAdapter, this));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlists != null) {
            playlists.setListener(null);
        }
    }

    @Override
    public void onItemAction(BaseClickableHolder holder, int position) {
        IFileSystem fileSystem = getFileSystem2();
        // A position of -1 is RecyclerView's no-position value; that, or a missing file system,
        // ends the tap without action.
        if (fileSystem == null || position == -1) {
            return;
        }

        FileNode fileNode = (FileNode) playlistAdapter.getItem(position);
        try {
            // The playlist's URI string, built from the node and its file system, goes to
            // AudioFragment.newInstance with 3 as the first argument, and the result is shown
            // under the tag audio. If building the URI throws IOException, the error is logged and
            // nothing is shown.
            AudioFragment audioPlayer = AudioFragment.newInstance(
                    3,
                    FileSystemManager.buildUriString(
                            fileNode, fileSystem));
            getMainActivity().showFragment(audioPlayer,
                    "audio");
        } catch (IOException e) {
            logError("getDocumentId()", e);
        }
    }

    @Override
    public String getSubtitle() {
        return getString(R.string.playlists);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        playlistAdapter = new SortedItemAdapter(new BasicItemAdapter(this));
        IFileSystem fileSystem = getFileSystem2();
        if (fileSystem != null) {
            playlists = ((UsbExplorerActivity) getActivity()).getPlayListsViewModel(fileSystem);
            setupLayoutManager(true);
            recyclerView.setAdapter(playlistAdapter);
        }
        return v;
    }
}
