/*
 * Lists the folders of the current file system so the user can walk into one and confirm it as the
 * target of the pending action. onViewCreated builds a FileBrowserViewModel from the activity's
 * current selection. onStart attaches a ListUpdateHandler that feeds the SortedItemAdapter, and
 * onStop detaches it, so list updates only flow while the fragment is started. Tapping an entry
 * moves the view model into that folder. The dialog's positive button wraps the view model's
 * pending node in a FileSource and hands it to ActionViewModel.runAction. onCreateView runs first
 * in the fragment lifecycle and sets the adapter, titleView and dateFormat the other methods rely
 * on.
 */
package app.ui;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.batch.ActionViewModel;
import app.batch.FileBrowserViewModel;
import app.batch.FileSource;
import app.batch.ViewModelFactory;
import app.media.metadata.MediaEntry;
import app.util.MediaUtils;
import com.lorsalor.explorer.UsbExplorerActivity;
import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.importer.R;
import app.dialog.StatusEvent;
import storage.file.FileNode;
import storage.file.VirtualFileNode;

import java.text.DateFormat;

/**
 * Lets the user browse folders and pick the current one as destination
 */
public class DestFolderFragment extends BaseFileFragment<MediaEntry> implements Selectable,
        StorageProvider, Toolbar.OnMenuItemClickListener {
    public static final int defaultMode = 0;
    /**
     * Comparator the adapter is sorted by, applied once in onCreateView.
     */
    public final java.util.Comparator itemDecoration = app.sort.DefaultComparators.DEFAULT;
    /**
     * Stays null when getFileSystem2 returned null in onViewCreated; getSubtitle and onStop check
     * for that.
     */
    public FileBrowserViewModel viewModel;
    public SortedItemAdapter adapter;
    /**
     * Gray-tinted icon source that FileViewHolder asks for an icon per entry type.
     */
    public IconCache placeholderDrawable;
    /**
     * Same instance the MainActivity caches, so every fragment formats timestamps in one style.
     */
    public DateFormat dateFormat;
    public TextView titleView;

    public DestFolderFragment() {
    }

    @Override
    public final void onItemAction(final BaseClickableHolder holder, final int position) {
        // The position indexes the adapter; the tapped entry's file node becomes the folder to
        // open.
        final FileNode folder = ((MediaEntry) adapter.getItem(position)).file;
        // Schedules a refresh with true, as onStart does, before the view model moves into the
        // tapped folder.
        scheduleRefresh(true);
        viewModel.setItem(folder);
    }

    @Override
    public final void onStart() {
        super.onStart();
        final IFileSystem fs = getFileSystem2();
        // With no file system, no view model was built in onViewCreated, so nothing is attached.
        if (fs != null) {
            scheduleRefresh(true);
            // Set here and cleared in onStop, so the view model only pushes list changes while the
            // fragment is started.
            viewModel.setListener(new ListUpdateHandler(
                    adapter, this));
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // viewModel is null when no file system was available at view creation.
        if (viewModel != null) {
            viewModel.setListener(null);
        }
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        final IFileSystem fs = getFileSystem2();
        if (fs != null) {
            final ActionViewModel actionModel =
                    ((UsbExplorerActivity) getActivity()).getActionViewModel();
            final Application application = getActivity().getApplication();
            // True only if every selected entry has a media type
            boolean allMedia = true;
            // The selection holds untyped elements, and each is cast to MediaEntry.
            for (final Object entry : actionModel.selected) {
                // An entry whose type has none of the low four bits set, e.g. 0x10 & 0xf = 0,
                // counts as non-media and ends the scan.
                if ((((MediaEntry) entry).getType() & 0xf) == 0) {
                    allMedia = false;
                    break;
                }
            }
            final ViewModelFactory factory = new ViewModelFactory(application,
                    fs, allMedia, 0);
            // A ViewModelProvider keyed to this fragment's store returns the existing
            // FileBrowserViewModel across configuration changes; the factory is only used the
            // first time.
            viewModel = new androidx.lifecycle.ViewModelProvider(getViewModelStore(), factory)
                    .get(FileBrowserViewModel.class);
        }
    }

    @Override
    public final int getLayoutRes() {
        return R.layout.fragment_titled;
    }

    @Override
    public final String getSubtitle() {
        // Null until the view model exists; otherwise the file system's name.
        return null == viewModel ? null : viewModel.fileSystem.getName();
    }

    public final void onListUpdated() {
        // Uses false, unlike the true passed when the folder changes or the fragment starts.
        scheduleRefresh(false);
    }

    @Override
    public final String getName() {
        return "destFolder";
    }

    @Override
    public final boolean onMenuItemClick(final MenuItem item) {
        // Every menu item, the new-folder one included, goes to MainActivity.onNavigate with null,
        // and the click is always reported as handled.
        getMainActivity().onNavigate(null);
        return true;
    }

    @Override
    public final void register(final int which, final ButtonDialogFragment dialog) {
        // Only the positive button with a non-null pending node runs the action; any other button,
        // or a null node, cancels the dialog instead.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            final UsbExplorerActivity actionActivity = (UsbExplorerActivity) getActivity();
            final FileNode srcRoot = viewModel.getPending();
            if (srcRoot != null) {
                final FileSource files;
                // For a VirtualFileNode, its parent is wrapped instead of the node itself.
                if (srcRoot instanceof VirtualFileNode) {
                    files = new com.google.android.gms.internal.measurement.u_2(
                            srcRoot.getParent());
                } else {
                    files = new com.google.android.gms.internal.measurement.u_2(srcRoot);
                }
                actionActivity.getActionViewModel().runAction(files, false);
                dialog.dismiss();
                return;
            }
        }
        // Unlike dismiss, cancel also notifies any cancel listener of the dialog.
        dialog.getDialog().cancel();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                         final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        titleView = view.findViewById(R.id.title);
        adapter = new SortedItemAdapter(new FileListAdapter(this, this));
        adapter.setIdSource(new s5.ErrorReporter(5));
        // Sorts with the fragment's comparator before any items arrive.
        adapter.sort(itemDecoration);
        setupLayoutManager(true);
        recyclerView.setAdapter(adapter);
        final MainActivity activity = getMainActivity();
        // The date format is built once per MainActivity and reused by later fragments.
        if (activity.dateFormat == null) {
            final Configuration config = activity.getResources().getConfiguration();
            // Screens at least 888 dp in either dimension get MEDIUM dates and times, others
            // SHORT; e.g. 411 x 891 dp picks MEDIUM because the height reaches 888.
            final int style = (config.screenWidthDp >= 888
                    || config.screenHeightDp >= 888) ? DateFormat.MEDIUM : DateFormat.SHORT;
            activity.dateFormat = DateFormat.getDateTimeInstance(style, style);
        }
        dateFormat = activity.dateFormat;
        final IFileSystem fs = getFileSystem2();
        // The new-folder menu is added only on a writable file system.
        if (fs != null && !fs.isReadOnly()) {
            final Toolbar toolbar = getToolbar();
            toolbar.inflateMenu(R.menu.menu_dest_folder);
            final Menu menu = toolbar.getMenu();
            toolbar.setOnMenuItemClickListener(this);
            final MenuItem createItem = menu.findItem(R.id.menuNewFolder);
            // The icon is loaded through the vector-drawable compat loader.
            createItem.setIcon(androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(),
                    R.drawable.ic_create_new_folder_white_24dp, null));
        }
        placeholderDrawable = new IconCache(container.getContext());
        // Gray with SRC_ATOP paints the opaque pixels of every cached icon gray.
        placeholderDrawable.colorFilter = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        final Toolbar toolbar = getToolbar();
        // Clears the menu inflated in onCreateView so a later onCreateView doesn't add the same
        // items twice.
        toolbar.getMenu().clear();
    }

    @Override
    public final StatusEvent[] getVolumes(final Context context) {
        // Cancel comes first, then done; their which codes are the ones register checks, so done
        // runs the action.
        final StatusEvent cancel = new StatusEvent(DialogInterface.BUTTON_NEGATIVE,
                context.getString(android.R.string.cancel));
        final StatusEvent done = new StatusEvent(DialogInterface.BUTTON_POSITIVE, getTitle());
        return new StatusEvent[]{cancel, done};
    }

    @Override
    public final boolean isSelectable() {
        return MediaUtils.navigateUp(viewModel);
    }

    @Override
    public final void updateTitle() {
        // The title shows the breadcrumb MediaUtils builds from the view model.
        final CharSequence bc = MediaUtils.buildBreadcrumb(viewModel);
        titleView.setText(bc);
    }
}
