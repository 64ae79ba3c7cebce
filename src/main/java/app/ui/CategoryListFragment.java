/*
 * Lists the audio library sections and opens the matching screen when one is chosen. onCreateView
 * builds the adapter and, only when a file system is present, a view model provider plus a pending
 * volume load observed by loadObserver. onStart resets the application's cached playlist loader,
 * loads the sections with a ListUpdateHandler as listener and runs refreshAction; onStop detaches
 * that listener again. Opening a section and onDestroyView both detach and drop the pending load,
 * so it stops calling back into this fragment.
 */
package app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalor.explorer.UsbExplorerActivity;
import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.importer.R;

import app.batch.RangeEntry;
import app.batch.EmptyViewModel;
import app.batch.FileSystemViewModel;
import app.batch.ObservableListViewModel;
import app.batch.PlaylistLoader2;
import app.batch.PlaylistsViewModel;
import app.batch.ViewModelFactory2;

/**
 * Display a list of audio library categories.  Each item's title comes from a string resource.
 * Selecting an item switches to the matching view.
 */
public class CategoryListFragment extends BaseListFragment<RangeEntry> {
    public static final int INITIAL_TYPE = 0;

    public SortedItemAdapter adapter;

    public final Handler handler = new Handler();
    public androidx.lifecycle.ViewModelProvider viewModelProvider;

    public FileSystemViewModel pendingLoad;

    @Override
    public final void onStart() {
        super.onStart();

        // viewModelProvider is set in onCreateView only when a file system exists, so without one
        // no sections are loaded.
        if (viewModelProvider != null) {
            UsbExplorerActivity activity = (UsbExplorerActivity) getActivity();
            // Drops the application's cached "playLists" loader (an empty model takes its key, which
            // clears it) before the sections are loaded again.
            new androidx.lifecycle.ViewModelProvider(activity.getApp().viewModelStore,
                    new androidx.lifecycle.ViewModelProvider.NewInstanceFactory())
                    .get("playLists", EmptyViewModel.class);
            PlaylistsViewModel playlistsViewModel = viewModelProvider.get(PlaylistsViewModel.class);
            setLoading(true);
            // The listener is attached before loadSections, so a result delivered from that call
            // already finds it.
            playlistsViewModel.setListener(new ListUpdateHandler(adapter, this));
            playlistsViewModel.loadSections();

            refreshAction.run();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (viewModelProvider != null) {
            final PlaylistsViewModel viewModel = viewModelProvider.get(PlaylistsViewModel.class);
            // Detached here because the view model outlives the stopped fragment; the next onStart
            // attaches a new handler.
            viewModel.setListener(null);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        setListVisible(true);
        setupLayoutManager(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void onItemAction(BaseClickableHolder holder, int position) {
        final IFileSystem fileSystem = getFileSystem2();
        if (fileSystem == null) {
            // Without a file system there is nothing to open
            return;
        }
        final RangeEntry item = (RangeEntry) adapter.getItem(position);
        // The path argument is the file system's size in hexadecimal; for example, a size of 4096
        // gives "1000".
        final String path = Long.toHexString(fileSystem.getSize());
        final String fragmentTag;
        final androidx.fragment.app.Fragment newFragment;

        // The item's title resource picks the target. Artists and albums both open
        // TrackListFragment under tag "artistAlbum" with type 0 or 1. All audio and now playing
        // open AudioFragment under "audio" with 0 or 4, and playlists opens PlaylistFragment.
        switch (item.titleRes) {
            case R.string.artists: {
                fragmentTag = "artistAlbum";
                Bundle args = new Bundle(2);
                args.putString("documentPath", path);
                args.putInt("type", 0);
                newFragment = new TrackListFragment();
                newFragment.setArguments(args);
                break;
            }
            case R.string.albums: {
                fragmentTag = "artistAlbum";
                Bundle args = new Bundle(2);
                args.putString("documentPath", path);
                args.putInt("type", 1);
                newFragment = new TrackListFragment();
                newFragment.setArguments(args);
                break;
            }
            case R.string.allAudio:
                fragmentTag = "audio";
                newFragment = AudioFragment.newInstance(0, path);
                break;
            case R.string.playlists: {
                fragmentTag = "playLists";
                Bundle args = new Bundle(1);
                args.putString("documentPath", path);
                newFragment = new PlaylistFragment();
                newFragment.setArguments(args);
                break;
            }
            case R.string.nowPlaying:
                fragmentTag = "audio";
                newFragment = AudioFragment.newInstance(4, path);
                break;
            default:
                // An unknown title returns before the pending load is detached, so that load stays
                // observed.
                return;
        }

        // The pending load is released before the screen changes, so its listener can no longer
        // reach this fragment.
        final ObservableListViewModel pendingLoad = this.pendingLoad;
        if (pendingLoad != null) {
            pendingLoad.setListener(null);
            this.pendingLoad = null;
        }

        getMainActivity().showFragment(newFragment, fragmentTag);
    }

    @Override
    public final String getSubtitle() {
        final IFileSystem fileSystem = getFileSystem2();
        // Null when no file system is available, otherwise the file system's name.
        return fileSystem == null ? null : fileSystem.getName();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The adapter is rebuilt with each view, and onViewCreated, which runs after this method,
        // attaches the one built here.
        adapter = new SortedItemAdapter(new HolderFactory(this, 0));
        adapter.setIdSource(new androidx.lifecycle.k0_2(null));

        final IFileSystem fileSystem = getFileSystem2();
        if (fileSystem != null) {
            UsbExplorerActivity activity = (UsbExplorerActivity) getActivity();
            PlaylistLoader2 playLoaderFactory = activity.getPlayListsViewModel(fileSystem);
            viewModelProvider = new androidx.lifecycle.ViewModelProvider(getViewModelStore(), new ViewModelFactory2(getActivity().getApplication(), playLoaderFactory, 0));

            // The volume view model is keyed by getViewModelKey() and is observed through
            // loadObserver until a section is opened or the view is destroyed.
            pendingLoad = ((MainActivity) getActivity())
                    .getVolumeViewModel((byte) 4, getViewModelKey());
            pendingLoad.setListener(loadObserver);
        }

        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        final ObservableListViewModel pendingLoad = this.pendingLoad;
        // The same release as in onItemAction, for when the view goes away without a selection.
        if (pendingLoad != null) {
            pendingLoad.setListener(null);
            this.pendingLoad = null;
        }
    }

    /**
     * Initialized with the instance, so it already exists when onCreateView registers it with the
     * pending load.
     */
    public final FileIndex loadObserver = new FileIndex();

    /**
     * Run at the end of each onStart that has a view model provider.
     */
    public final androidx.activity.k_2 refreshAction = new androidx.activity.k_2(17, this);
}
