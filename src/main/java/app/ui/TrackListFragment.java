/*
 * Lists an audio library volume either as tracks or as artist groups, chosen by the "type"
 * argument, where 0 means tracks. onCreateView builds the adapter, fetches the volume's library
 * view model and prepares a list-update listener with the matching comparator. onStart attaches
 * that listener and onStop detaches it, so updates reach the adapter only while the fragment is
 * started. Tapping a row opens an audio fragment addressed by a path made from the volume size and
 * the row's names.
 */
package app.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.lorsalor.fs.IFileSystem;
import support.ErrorReporter;
import ui.photo.FastScrollerDecor;

import app.batch.FileSystemViewModel;
import app.batch.FolderNode;
import app.batch.GroupComparator;
import app.batch.GroupKeyComparator;
import app.batch.IndexedItem;
import app.batch.NameGroup;
import app.batch.ObservableListViewModel;

public class TrackListFragment extends BaseFileFragment<FolderNode> {
    public FileSystemViewModel libraryModel;
    /**
     * Created in onCreateView only when a library model exists; while it is null, onStart attaches
     * nothing.
     */
    public IndexedItem pendingLoader;
    public boolean showsTracks;
    public SortedItemAdapter adapter;

    @Override
    public final void onStart() {
        super.onStart();
        final IndexedItem pending = pendingLoader;
        if (pending != null) {
            final ObservableListViewModel model = libraryModel;
            if (model != null) {
                model.setListener(pending);
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        final ObservableListViewModel model = libraryModel;
        if (model != null) {
            model.setListener(null);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        if (showsTracks) {
            // When this yields a grid, a span lookup built from the adapter is installed for track
            // rows.
            LinearLayoutManager layout = setupLayoutManager(false);
            if (layout instanceof GridLayoutManager) {
                GridLayoutManager lm = (GridLayoutManager) layout;
                lm.setSpanSizeLookup(new PlaylistSpanSizeLookup(lm, adapter));
            }
        } else {
            setupLayoutManager(true);
        }
        recyclerView.setAdapter(adapter);
        FastScrollerDecor.attach(recyclerView);
    }

    @Override
    public final void onItemAction(BaseClickableHolder holder, int position) {
        FolderNode clickedItem = (FolderNode) adapter.getItem(position);
        String artist = clickedItem.getGroupName();
        artist = FolderNode.nonEmptyOrUnknown(artist);
        IFileSystem fs = getFileSystem2();
        if (fs == null) {
            return;
        }
        // The path starts with the volume size in hex, followed by the artist; e.g. size 4096 and
        // artist "Band" give "1000/Band".
        Uri.Builder builder = new Uri.Builder().path(Long.toHexString(fs.getSize()))
                .appendPath(artist);
        int selector;
        // Group rows open with selector 2 and the artist alone; other rows append the track key
        // and use selector 1.
        if (clickedItem instanceof NameGroup) {
            selector = 2;
        } else {
            String track = clickedItem.getKey();
            track = FolderNode.nonEmptyOrUnknown(track);
            builder.appendPath(track);
            selector = 1;
        }
        String uri = builder.toString();
        AudioFragment newFragment = AudioFragment.newInstance(selector, uri);
        getMainActivity().showFragment(newFragment, "audio");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        adapter = new SortedItemAdapter(new OverwriteAdapter(this));
        adapter.setIdSource(new ErrorReporter(6));

        Bundle args = getArguments();
        // Any type other than 0 shows groups.
        showsTracks = args.getInt("type") == 0;
        final MainActivity activity = (MainActivity) getActivity();
        libraryModel = activity.getVolumeViewModel(
                (byte) 4, getFsIndex());
        if (libraryModel != null) {
            scheduleRefresh(true);
            if (showsTracks) {
                // The index passed with the handler follows the mode: 1 for tracks and 0 for
                // groups.
                this.pendingLoader = new IndexedItem(
                        new ListUpdateHandler(adapter, this), 1);
                adapter.sort(new GroupComparator());
            } else {
                this.pendingLoader = new IndexedItem(
                        new ListUpdateHandler(adapter, this), 0);
                adapter.sort(new GroupKeyComparator());
            }
        }
        return view;
    }
}
