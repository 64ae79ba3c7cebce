/*
 * Shows a directory listing for one file system, chosen by the "fsIndex" argument, either on its
 * own or as a pane inside a SplitFilesFragment. onCreate records the parent split controller, and
 * most other methods branch on it. In split mode they hand back-stack pops, search handling and
 * selection models to the controller, suppress the action bar and options menu, and halve the
 * landscape width. onCreateView builds the adapter and fetches the FileScanViewModel for the index
 * from MainActivity. selectItem then either navigates that model into a directory or passes a file
 * to the activity. The menu handles new folder, properties, swapping file systems 0 and 1, and
 * toggling split mode.
 */
package app.ui;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.batch.DateRangeFilter;
import app.batch.FileScanViewModel;
import app.batch.FilterSet;
import app.batch.MediaSource;
import app.batch.ObservableListViewModel;
import app.batch.PlayerFactory;
import app.batch.SuffixFilter;
import app.batch.TypedEntry;
import app.media.metadata.MediaEntry;
import app.media.metadata.TypedMediaEntry;
import app.sort.DefaultComparators;
import app.util.MediaUtils;
import app.util2.AppUtils;
import compare.IndexedComparator;
import s5.ErrorReporter;
import storage.file.FileNode;
import ui.photo.FastScrollerDecor;

import com.google.android.gms.internal.measurement.u_2;
import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.FileSystemManager;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.R;

import java.util.Comparator;

    public class FileListFragment extends BaseBrowseFragment<MediaEntry> {

    public TextView titleText;
    /**
     * Fetched from MainActivity in onCreateView and may be null, so several methods check it
     * before use.
     */
    public FileScanViewModel sessionState;
    /**
     * Set in onCreate from the parent fragment and null when the fragment stands alone.
     * useGridLayout and the other split-mode branches depend on onCreate having run first.
     */
    public SplitFilesFragment splitController;

    public MenuItem newFolderItem;

    /**
     * The index is stored in the arguments bundle, so it survives the fragment being recreated.
     */
    public static final FileListFragment newInstance(int fsIndex) {
        Bundle arguments = new Bundle(1);
        arguments.putInt("fsIndex", fsIndex);

        FileListFragment fragment = new FileListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public final void onStart() {
        // Any filter class left on the model is cleared before the superclass starts.
        FileScanViewModel filesViewModel = this.sessionState;
        if (filesViewModel != null) {
            filesViewModel.setFilterClass(null);
        }
        super.onStart();
    }

    @Override
    public final void updateTitle() {
        FileScanViewModel files = this.sessionState;
        CharSequence breadcrumb = MediaUtils.buildBreadcrumb(files);
        this.titleText.setText(breadcrumb);
    }

    @Override
    public final Comparator getComparator(int mode) {
        Comparator comparator;
        // Mode 1 uses the default comparator. Any other mode wraps the comparator for that type in
        // an IndexedComparator with 4.
        if (mode != 1) {
            comparator = new IndexedComparator(4, AppUtils.getComparatorForType(mode));
        } else {
            comparator = DefaultComparators.DEFAULT;
        }
        return comparator;
    }

    @Override
    public final ObservableListViewModel getViewModel() {
        return this.sessionState;
    }

    @Override
    public final int[] getSortColumns() {
        return BaseBrowseFragment.VIEW_TYPES;
    }

    @Override
    public final int getLayoutRes() {
        return R.layout.fragment_titled;
    }

    @Override
    public final int getScreenWidthDp(Configuration configuration) {
        // Orientation 2 is landscape. With split panes an 800dp screen reports 400dp to this
        // fragment, so the layout sizes itself for half the width.
        int width = configuration.screenWidthDp;
        int orientation = configuration.orientation;
        // Side-by-side panes share the width in landscape
        if (orientation == 2 && useGridLayout()) {
            width = width >> 1;
        }
        return width;
    }

    @Override
    public final String getSubtitle() {
        String name;
        // Returns null until onCreateView has obtained a view model.
        if (this.sessionState == null) {
            name = null;
        } else {
            name = sessionState.fileSystem.getName();
        }
        return name;
    }

    @Override
    public final byte getDefaultViewType() {
        return 2;
    }

    @Override
    public final boolean useGridLayout() {
        return this.splitController != null;
    }

    @Override
    public final void popBackStackIfNeeded() {
        SplitFilesFragment controller = this.splitController;
        if (controller == null) {
            super.popBackStackIfNeeded();
        } else {
            // In split mode the pop goes to the controller's fragment manager, which removes the
            // whole split screen rather than only this pane.
            FragmentManager fragmentManager = controller.getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.popBackStack();
            }
        }
    }

    @Override
    public final void updateActionBar(String title, String subtitle, boolean animate) {
        // Panes in split mode leave the action bar to the parent.
        if (!useGridLayout()) {
            super.updateActionBar(title, subtitle, animate);
        }
    }

    @Override
    public final MediaSource getSelectionModel() {
        MediaSource selectionModel = super.getSelectionModel();
        SplitFilesFragment controller = this.splitController;
        if (controller == null) {
            return selectionModel;
        } else {
            // In split mode the selection is wrapped in a transfer task built by the controller
            // from this pane and the selection.
            return controller.createTransferTask(this, selectionModel);
        }
    }

    @Override
    public final androidx.appcompat.widget.SearchView.OnQueryTextListener getSearchListener() {
        androidx.appcompat.widget.SearchView.OnQueryTextListener searchListener;
        SplitFilesFragment controller = this.splitController;
        if (controller == null) {
            searchListener = this;
        } else {
            searchListener = controller;
        }
        return searchListener;
    }

    @Override
    public final String getPreferenceKey() {
        return "dir";
    }

    @Override
    public final String getTitle2() {
        // File system 0 keeps the plain key "dir", and other indexes get a suffix, so index 2
        // yields "dir_2".
        int fsIndex = getFsIndex();
        String title;
        if (fsIndex == 0) {
            title = "dir";
        } else {
            title = "dir_" + fsIndex;
        }
        return title;
    }

    @Override
    public final MediaSource createItemModel( int position )
    {
        MediaSource list = super.createItemModel( position );
        SplitFilesFragment splitController = this.splitController;
        if( splitController == null )
        {
            return list;
        }
        return splitController.createTransferTask( this, list );
    }

    @Override
    public final void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        this.splitController = (SplitFilesFragment) getParentFragment();
        // A pane inside a split screen contributes no options menu of its own.
        boolean hasOptionsMenu = !useGridLayout();
        this.setHasOptionsMenu( hasOptionsMenu );
    }

    @Override
    public final MenuItem getViewMenuItem() {
        MenuItem viewMenuItem;
        // Without its own item, a secondary pane borrows the primary pane's item; the primary pane
        // itself then gets null.
        if (this.viewMenuItem == null) {
            SplitFilesFragment controller = this.splitController;
            if (this == controller.primaryPane) {
                viewMenuItem = null;
            } else {
                viewMenuItem = controller.primaryPane.getViewMenuItem();
            }
        } else {
            viewMenuItem = this.viewMenuItem;
        }
        return viewMenuItem;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_files, menu);
        MenuItem propertiesItem = menu.findItem(R.id.menuFileProperties);
        Integer icon = R.drawable.ic_info_white_24dp;

        Drawable drawable = androidx.core.content.res.ResourcesCompat.getDrawable(this.getResources(), icon, null);
        propertiesItem.setIcon(drawable);
        this.newFolderItem = menu.findItem(R.id.menuNewFolder);
        MenuItem newFolderItem = this.newFolderItem;
        icon = R.drawable.ic_create_new_folder_white_24dp;
        drawable = androidx.core.content.res.ResourcesCompat.getDrawable(this.getResources(), icon, null);
        newFolderItem.setIcon(drawable);
        MainActivity activity = (MainActivity)this.requireActivity();
        boolean visible = true;
        // The split-screen toggle is always visible and is checked while this fragment is a split
        // pane.
        menu.findItem(R.id.menuSplitScreen).setVisible(visible).setChecked(this.useGridLayout());
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.menuNewFolder) {
            this.getMainActivity().onNavigate(this.sessionState);
            return true;
        }
        if(id == R.id.menuFileProperties) {
            // Properties act on the model's pending folder, wrapped as a type 16 entry with this
            // fragment's file system.
            this.getMainActivity().handleMenuAction(item, new FileSelection(new TypedMediaEntry(this.sessionState.getPending(), (byte) 16), this.getFileSystem2()));
            return true;
        }
        if(id == R.id.menuSwap) {
            NexusUsbApplication aImpl = (NexusUsbApplication) this.getActivity().getApplication();
            FileSystemManager manager = aImpl.getFileSystemManager();
            // The file systems at slots 0 and 1 are exchanged through a temporary, then the screen
            // is popped and the type 0 section reopened so it shows the new order.
            IFileSystem left = manager.getFileSystem(0);
            manager.setFileSystem(manager.getFileSystem(1), 0);
            manager.setFileSystem(left, 1);
            this.popBackStackIfNeeded();
            byte type = 0;
            MainActivity activity = (MainActivity)this.getActivity();
            TypedEntry section = MainActivity.findSectionByType(type);
            activity.onSectionSelected(section, 0);
        }
        else if(id == R.id.menuSplitScreen) {
            // The preference stores the opposite of the current check state, then the type 0
            // section is rebuilt so the new layout takes effect.
            androidx.preference.PreferenceManager.getDefaultSharedPreferences(this.getContext()).edit().putBoolean("sideBySide_0", !item.isChecked()).apply();
            this.popBackStackIfNeeded();
            byte type = 0;
            MainActivity activity = (MainActivity)this.getActivity();
            TypedEntry section = MainActivity.findSectionByType(type);
            activity.onSectionSelected(section, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View content = super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        this.viewPresenter = this.createViewPresenter();
        this.adapter = new SortedItemAdapter(this.viewPresenter);
        // The adapter takes its ids from an ErrorReporter built with 5.
        this.adapter.setIdSource(new ErrorReporter(5));
        this.titleText = (TextView) content.findViewById(R.id.title);
        this.recyclerView.setAdapter(this.adapter);
        FastScrollerDecor.attach(this.recyclerView);
        // The model comes from MainActivity for type 0 at this fragment's index and may be null,
        // in which case no filters are built.
        this.sessionState = (FileScanViewModel) ((MainActivity)this.getActivity()).getVolumeViewModel((byte) 0, this.getFsIndex());
        if(this.sessionState != null) {
            Object defaultFilters = FilterSet.DEFAULT_FILTERS;
            this.filters = new FilterSet(new PlayerFactory[]
                            {DateRangeFilter.NO_SORT,
                             new u_2(this.sessionState.activeFiles, this.sessionState.getApplication()),
                             SuffixFilter.caseMatcher});
        }
        if(this.useGridLayout()) {
            // Split panes drop the content padding so that the two panes fit side by side.
            content.setPadding(0, 0, 0, 0);
        }
        return content;
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        IFileSystem fileSystem = this.getFileSystem2();
        MenuItem newFolderItem = this.newFolderItem;
        // New folder is enabled only for a writable file system; a missing file system also
        // disables it.
        boolean writable = fileSystem == null ? false : !fileSystem.isReadOnly();
        newFolderItem.setEnabled( writable );
        BaseBrowseFragment.showFavoriteIcon(menu, this.sessionState);
        NexusUsbApplication aImpl = (NexusUsbApplication)this.getActivity().getApplication();
        MenuItem swapItem = menu.findItem(R.id.menuSwap);
        // Swap is enabled only when a second file system exists at slot 1.
        boolean activeFileSystem = aImpl.fileSystemManager.getFileSystem(1) != null;
        swapItem.setEnabled(activeFileSystem);
    }

    @Override
    public final void selectItem(int index, MediaEntry item) {
        FileNode file = item.file;
        // Directories are opened in place: a refresh is scheduled, then the model moves to the
        // folder. Files go to the activity with this fragment's index and sort mode.
        if(file.isDirectory()) {
            this.scheduleRefresh(true);
            sessionState.setItem(file);
            return;
        }
        else {
            MainActivity activity = this.getMainActivity();
            int location = this.getFsIndex();
            int sortMode = AppUtils.getSortMode(this);
            activity.onFileOperation(location, item, sortMode);
        }
    }

    @Override
    public final int getCount() {
        return 1;
    }

    @Override
    public final boolean isSelectable() {
        boolean handled;
        // A filter is collapsed first; failing that, the model navigates up a level. The result is
        // true when either step handled the request.
        if (this.collapseFilter()) {
            handled = true;
        } else if (MediaUtils.navigateUp(this.sessionState)) {
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }
}
