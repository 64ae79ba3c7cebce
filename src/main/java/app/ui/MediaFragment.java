/*
 * Lists the media entries of one file type from a ScanViewModel that MainActivity supplies, with
 * an optional landscape split view that hosts a MediaDetailFragment beside the list. onCreateView
 * first decides splitScreen, which getLayoutRes, useGridLayout and both layout-manager overrides
 * read, then attaches the adapter, reconciles the pane tagged "mediaSplit" and builds the filter
 * set. While that pane exists, item selection, key-up events and an empty selection are routed to
 * it; otherwise selecting an item opens it through MainActivity. The split-screen menu item stores
 * a per-type preference and asks MainActivity to reselect the section.
 */
package app.ui;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.batch.DateRangeFilter;
import app.batch.SuffixFilter;
import app.batch.FilterSet;
import app.batch.ObservableListViewModel;
import app.batch.ScanViewModel;
import app.batch.RangeEntry;
import app.media.metadata.MediaEntry;
import app.sort.TypeComparator;
import app.util2.AppUtils;
import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.importer.R;
import s5.ErrorReporter;
import u2.ItemSpacingDecoration;
import ui.photo.FastScrollerDecor;

import java.util.Collection;
import java.util.Comparator;
import java.util.Set;

public class MediaFragment<T extends MediaEntry> extends BaseBrowseFragment<T> implements KeyUpListener {

    /**
     * Assigned in onCreateView from MainActivity.getVolumeViewModel and returned by getViewModel;
     * when it is null, neither the filters nor the split pane are set up.
     */
    @SuppressWarnings("rawtypes")
    public ScanViewModel mediaItem;

    /**
     * Set at the start of onCreateView, before super.onCreateView runs, because the layout
     * resource and layout-manager choices all branch on it.
     */
    public boolean splitScreen;
    /**
     * After onCreateView this is null whenever splitScreen is false, because a leftover pane is
     * removed there; it can also stay null in split mode when no file system is available.
     */
    public MediaDetailFragment splitFragment;

    @Override
    public final int getLayoutRes() {
        return splitScreen ? R.layout.fragment_media_split : R.layout.fragment_main;
    }

    /**
     * Sort columns for type masks with bit 0 set; the extra entry 100 makes getComparator use
     * TypeComparator instead of AppUtils.
     */
    public static final int[] VIEW_TYPES2 = new int[]{
            1,
            2,
            3,
            4,
            100
    };


    /**
     * Every column is wrapped in an IndexedComparator built with 4; index 100 wraps
     * TypeComparator.INSTANCE, and any other index wraps AppUtils.getComparatorForType(idx).
     */
    @Override
    public final Comparator getComparator(int idx) {
        if (idx == 100) {
            return new compare.IndexedComparator(
                    4,
                    TypeComparator.INSTANCE
            );
        }
        return new compare.IndexedComparator(
                4,
                AppUtils.getComparatorForType(idx)
        );
    }

    @Override
    public final ObservableListViewModel getViewModel() {
        return mediaItem;
    }

    /**
     * The pane's items are returned only when the superclass collection is empty and a split pane
     * is attached.
     */
    @Override
    public final Collection getItems() {
        Collection collection = super.getItems();
        if (collection.isEmpty()) {
            final MediaDetailFragment splitFragment = this.splitFragment;
            if (splitFragment != null) {
                // Fall back to the selection of the split view
                collection = splitFragment.getItems();
            }
        }
        return collection;
    }

    @NonNull
    @Override
    public final String getSubtitle() {
        // Falls back to the platform's unknownName string when no section matches the current type
        // mask.
        RangeEntry section = MainActivity.findSectionByType(getFileTypeMask());
        return getString(section == null ? android.R.string.unknownName : section.titleRes);
    }

    @Override
    public final boolean useGridLayout() {
        return splitScreen;
    }

    /**
     * In split mode the list is a one-column grid whose width is the dp width converted to pixels
     * plus two margins; at density 2.0 with width 300 and an 8 px margin that is 600 + 16 = 616
     * px. The manager is set on the view here as well as returned.
     */
    @Override
    public final GridLayoutManager createGridLayoutManager(int width, int screenHeight) {
        if (splitScreen) {
            Context context = getContext();
            // Split screen has special layout.
            RecyclerView recyclerView = this.recyclerView;
            GridLayoutManager manager = new GridLayoutManager(context, 1);
            recyclerView.setLayoutManager(manager);
            removeItemDecorations(recyclerView);
            Resources resources = getResources();
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, resources.getDisplayMetrics());
            float padding = resources.getDimension(R.dimen.recyclerViewMargin) * 2.0f;
            int finalWidth = (int) (pixels + padding);
            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            layoutParams.width = finalWidth;
            recyclerView.setLayoutParams(layoutParams);
            return manager;
        } else {
            return super.createGridLayoutManager(width, screenHeight);
        }
    }

    @Override
    public final void initLayoutManager() {
        if (splitScreen) {
            // Split screen has special layout.
            RecyclerView recyclerView = this.recyclerView;

            // Old decorations are removed first so that repeated layout passes do not stack
            // spacing decorations.
            removeItemDecorations(recyclerView);
            Context context = getContext();
            recyclerView.addItemDecoration(new ItemSpacingDecoration(context));
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            // Set the width to 1/2 the screen
            Point size = new Point();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getRealSize(size);
            // Half the real display width in pixels; a 2560 px wide display gives 1280.
            int width = size.x >> 1;

            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            layoutParams.width = width;
            recyclerView.setLayoutParams(layoutParams);
        } else {
            setupLayoutManager(true);
        }
    }

    @Override
    public final String getTitle2() {
        // One title key per type mask, for example "media_1" for mask 1.
        return "media_" + getFileTypeMask();
    }

    @Override
    public final int[] getSortColumns() {
        // Only bit 0 is tested, so masks 1 and 3 both get the extra type column, while 2 gets the
        // inherited VIEW_TYPES.
        return (getFileTypeMask() & 1) == 1
                ? VIEW_TYPES2 :
                VIEW_TYPES;
    }

    @Override
    public final byte getDefaultViewType() {
        return 0;
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public final boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        // Returns false, meaning the key was not consumed, when there is no pane to forward to.
        if (splitFragment != null) {
            return splitFragment.onKeyUp(keyCode, event);
        } else {
            return false;
        }
    }

    @Override
    public final void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_media_thumbs, menu);
        MenuItem slideshowItem = menu.findItem(R.id.menuSlideShow);
        slideshowItem.setIcon(androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_slideshow_white_24dp, null));
        MainActivity mainActivity = (MainActivity) requireActivity();
        slideshowItem.setVisible(true);
        showFavoriteIcon(menu, this.mediaItem);

        // The split-screen toggle is offered only in landscape and only for mask exactly 1, the
        // same conditions onCreateView requires, and its check mark mirrors the current mode.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                getFileTypeMask() == 1) {
            MenuItem splitScreenItem = menu.findItem(R.id.menuSplitScreen);
            splitScreenItem.setVisible(true);
            splitScreenItem.setChecked(splitScreen);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final void selectItem(final int idx, final MediaEntry item) {
        if (this.splitFragment != null) {
            // True is passed to setCurrentItem only when the target is within two pages of the
            // current one: from page 5, index 7 gives 2 < 3 and passes true, while index 9 passes
            // false.
            boolean needsScroll = Math.abs(splitFragment.pager.getCurrentItem() - idx) < 3;
            splitFragment.pager.setCurrentItem(idx, needsScroll);
        } else {
            // Without a pane, the item is opened through MainActivity with this fragment's file
            // system index and sort mode.
            final MainActivity activity = getMainActivity();
            activity.onFileOperation(getFsIndex(), item, AppUtils.getSortMode(this));
        }
    }

    @Override
    public final int getCount() {
        return -2;
    }

    @Override
    public final View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Split mode needs landscape, mask 1 and the "sideBySide_1" preference; that preference
        // defaults to true only when the screen is at least 960 dp wide, so a 1024 dp landscape
        // tablet starts split and a 700 dp phone does not.
        splitScreen = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && getFileTypeMask() == 1
                && androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("sideBySide_" + getFileTypeMask(),
                        getResources().getConfiguration().screenWidthDp >= 960);
        View root = super.onCreateView(inflater, container, savedInstanceState);

        viewPresenter = createViewPresenter();
        adapter = new SortedItemAdapter(viewPresenter);
        adapter.setIdSource(new ErrorReporter(5));

        final RecyclerView recyclerView = this.recyclerView;
        recyclerView.setAdapter(adapter);
        FastScrollerDecor.attach(recyclerView);

        FragmentManager fragmentManager = getParentFragmentManager();
        // Looking up by tag lets a pane that is still in the fragment manager be reused, so the
        // add below runs only when none is found.
        splitFragment = (MediaDetailFragment) fragmentManager.findFragmentByTag("mediaSplit");
        // A pane left in the fragment manager while split mode is now off is removed with
        // commit. The removal runs asynchronously, after splitFragment is cleared.
        if (!splitScreen && splitFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(splitFragment);
            transaction.commit();
            splitFragment = null;
        }

        final MainActivity activity = (MainActivity) getActivity();
        // The view model is selected by type mask and file system index and cast to ScanViewModel.
        this.mediaItem = (ScanViewModel) activity.getVolumeViewModel(getFileTypeMask(), getFsIndex());
        if (this.mediaItem != null) {
            final ScanViewModel mediaItem = this.mediaItem;
            final Application application = mediaItem.getApplication();
            // The favourites (MediaDetailFragment's favourite item), as FileListFragment's filter has them.
            final Set suffixes = mediaItem.activeFiles;
            this.filters = new FilterSet(
                    DateRangeFilter.NO_SORT,
                    new com.google.android.gms.internal.measurement.u_2(suffixes, application),
                    SuffixFilter.caseMatcher);
            // The pane receives the file system size as a hex string; if getFileSystem2 returns
            // null, splitScreen stays true but no pane exists, so selection falls back to
            // MainActivity.
            if (splitScreen && splitFragment == null) {
                IFileSystem fs = getFileSystem2();
                if (fs != null) {
                    splitFragment = MediaDetailFragment.newInstance(getFsIndex(),
                            Long.toHexString(fs.getSize()), getFileTypeMask(), -2, false);
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(R.id.container_secondary, splitFragment, "mediaSplit");
                    transaction.commit();
                }
            }
        }
        return root;
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int itemId = item.getItemId();
        // The slideshow opens a full detail fragment with the current sort mode and the subtitle
        // as its title, and the item counts as handled even when no file system is available.
        if (itemId == R.id.menuSlideShow) {
            IFileSystem fs = getFileSystem2();
            if (fs != null) {
                MediaDetailFragment fragment = MediaDetailFragment.newInstance(getFsIndex(),
                        Long.toHexString(fs.getSize()), getFileTypeMask(), AppUtils.getSortMode(this), true);
                String subtitle = getSubtitle();
                getMainActivity().showFragment(fragment, subtitle);
            }
            return true;
        } else if (itemId == R.id.menuSplitScreen) {
            // The stored value is the inverse of the current check mark; this branch then falls
            // through to the superclass instead of returning true.
            androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext())
                    .edit()
                    .putBoolean("sideBySide_" + getFileTypeMask(), !item.isChecked())
                    .apply();
            getMainActivity().onSectionSelected(MainActivity.findSectionByType(getFileTypeMask()), getFsIndex());
        }

        return super.onOptionsItemSelected(item);
    }

}
