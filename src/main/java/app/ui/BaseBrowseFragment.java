/*
 * A shared base for fragments that list media entries in a RecyclerView. It picks the item layout
 * from a saved preference, keeps the options menu icons and the filter field in step with the view
 * model's filter, and runs multi-selection through a support ActionMode. Which items are selected
 * lives in the view model's selected set, while selectedItems remembers the last two items toggled
 * on so a range can be selected. onResume attaches a ListUpdateHandler as the model listener, and
 * onPause detaches it and drops its pending messages.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsalor.widget.FilterView;
import com.lanmebex.nexususb.importer.R;

import app.batch.FilterSet;
import app.batch.FileSystemViewModel;
import app.batch.MediaSource;
import app.batch.FilterBase;
import app.batch.ObservableListViewModel;
import app.batch.PlayerFactory;
import app.batch.ViewModelOwner;
import app.log.Filter;
import app.media.metadata.MediaEntry;
import app.util2.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Subclasses supply getDefaultViewType and selectItem; menu, filter, sort and selection handling
 * are shared here.
 */
public abstract class BaseBrowseFragment<T extends MediaEntry> extends BaseFileFragment<T>
        implements View.OnLongClickListener, ViewModelOwner, Sortable, ActionMode.Callback,
        SearchView.OnQueryTextListener, Selectable, MediaSource {

    public static final int[] VIEW_TYPES = new int[]{1, 2, 3, 4};

    public SortedItemAdapter adapter;
    public TintedHolder viewPresenter;
    public MenuItem selectRangeMenuItem;
    public MenuItem searchMenuItem;
    public FilterView searchView;
    public MenuItem viewMenuItem;
    /**
     * Created in onResume and set back to null in onPause, so it is non-null only while the
     * fragment is resumed with a view model.
     */
    public ListUpdateHandler selectionCallback;
    public ActionMode actionMode;
    /**
     * Holds at most two items, oldest first: the last ones toggled on while the action mode is
     * open. Range selection needs exactly two, and the list is emptied whenever the action mode
     * ends.
     */
    public final LinkedList<T> selectedItems = new LinkedList<>();
    /**
     * Its factories are asked in order, both to build the query hint and to turn typed text into a
     * filter.
     */
    public FilterSet filters = new FilterSet(FilterSet.DEFAULT_FILTERS);

    /**
     * Shows the favorite item only when the model has active files. In every other case, including
     * a null model, the item is left as it was and is not hidden.
     */
    public static void showFavoriteIcon(Menu menu, FileSystemViewModel model) {
        if (model != null && !model.activeFiles.isEmpty()) {
            final MenuItem favoriteItem = menu.findItem(R.id.menuFavorite);
            favoriteItem.setVisible(true);
            final Drawable drawable = ResourcesCompat.getDrawable(model.getApplication().getResources(),
                    R.drawable.ic_favorite_white_24dp, null);
            favoriteItem.setIcon(drawable);
        }
    }

    public abstract byte getDefaultViewType();

    public final String getCurrentQuery() {
        final ObservableListViewModel viewModel = getViewModel();
        if (viewModel == null) return null;

        Filter filter = viewModel.filter;
        // Only a FilterBase carries a query string; any other filter, or none, gives null.
        return (filter instanceof FilterBase) ? ((FilterBase) filter).name : null;
    }

    /**
     * Maps the stored layout type to a presenter: 0 is comfy, 1 is sparse, 2 is list. Any other
     * value returns null. onOptionsItemSelected repeats this mapping, so the two must be changed
     * together.
     */
    public final TintedHolder createViewPresenter() {
        // The stored int is cut down to a byte, so a stored 258 would read as 2.
        byte type = (byte) PreferenceManager.getDefaultSharedPreferences(getContext())
                .getInt(getPreferenceKey() + "_presenter", getDefaultViewType());

        TintedHolder presenter = null;
        switch (type) {
            case 0:
                presenter = new ComfyAdapter(this);
                break;
            case 2:
                presenter = new ListMenuAdapter(this);
                break;
            case 1:
                presenter = new SparseItemAdapter(this);
                break;
        }
        return presenter;
    }

    @Override
    public Collection<T> getItems() {
        final ObservableListViewModel model = getViewModel();
        // Returns an empty set when there is no model, or when the model is not a MediaSource.
        return (model instanceof MediaSource) ? model.getSelectedSet() : Collections.emptySet();
    }

    public MediaSource getSelectionModel() {
        final ObservableListViewModel model = getViewModel();
        return model instanceof MediaSource ? (MediaSource) model : null;
    }

    /**
     * Finishing the mode makes the framework call onDestroyActionMode, which resets the selection
     * state.
     */
    public final void finishActionMode() {
        if (actionMode != null) actionMode.finish();
    }

    public SearchView.OnQueryTextListener getSearchListener() {
        return this;
    }

    @Override
    public final void setComparator(Comparator comparator) {
        adapter.sort(comparator);
    }

    /**
     * The title is the prefix of the layout preference key, so fragments with the same title share
     * one saved layout choice.
     */
    public String getPreferenceKey() {
        return getTitle2();
    }

    public MediaSource createItemModel(int position) {
        final T item = (T) adapter.getItem(position);
        return new FileSelection(item, getFileSystem2());
    }

    public MenuItem getViewMenuItem() {
        return viewMenuItem;
    }

    @Override
    public final boolean onLongClick(View view) {
        // While an action mode is open, long clicks are consumed and do nothing.
        if (actionMode != null) return true;

        RecyclerView recyclerView = this.recyclerView;
        // NO_POSITION comes back when the view's adapter position is not known. In that case the
        // item is taken from the enclosing holder, and the click is simply consumed if there is no
        // such holder.
        int position = recyclerView.getChildAdapterPosition(view);

        T item;
        if (position == RecyclerView.NO_POSITION) {
            final RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(view);
            if (!(holder instanceof FileViewHolder2)) return true;

            item = (T) ((FileViewHolder2) holder).boundItem;
            if (item == null) return true;
        } else {
            item = (T) adapter.getItem(position);
        }

        // The item is marked selected before the mode starts, because onCreateActionMode refreshes
        // the adapter. If the mode fails to start, the mark is removed from the model again.
        final ObservableListViewModel model = getViewModel();
        model.setSelected(item, true);
        selectedItems.add(item);

        if (getMainActivity().startSupportActionMode(this) == null) model.setSelected(item, false);

        return true;
    }

    /**
     * The view menu icon follows the current presenter, and a null presenter shows the comfy icon.
     * view_list, view_sparse, menuSort, menuSelectAll and menuFilter are looked up without null
     * checks, so the inflated menu must contain them.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        final Resources resources = getResources();
        viewMenuItem = menu.findItem(R.id.view);
        if (viewMenuItem != null) {
            int viewDrawable;
            if (viewPresenter instanceof SparseItemAdapter) {
                viewDrawable = R.drawable.ic_view_module_white_24dp;
            } else if (viewPresenter instanceof ListMenuAdapter) {
                viewDrawable = R.drawable.ic_view_list_white_24dp;
            } else {
                viewDrawable = R.drawable.ic_view_comfy_white_24dp;
            }
            viewMenuItem.setIcon(ResourcesCompat.getDrawable(resources, viewDrawable, null));

            MenuItem item = menu.findItem(R.id.view_comfy);
            if (item != null) {
                viewDrawable = R.drawable.ic_view_comfy_white_24dp;
                item.setIcon(ResourcesCompat.getDrawable(resources, viewDrawable, null));
            }

            viewDrawable = R.drawable.ic_view_list_white_24dp;
            menu.findItem(R.id.view_list).setIcon(ResourcesCompat.getDrawable(resources, viewDrawable, null));

            viewDrawable = R.drawable.ic_view_module_white_24dp;
            menu.findItem(R.id.view_sparse).setIcon(ResourcesCompat.getDrawable(resources, viewDrawable, null));
        }

        final MenuItem item = menu.findItem(R.id.menuSort);
        final Resources res = getResources();
        item.setIcon(ResourcesCompat.getDrawable(res, R.drawable.ic_sort_white_24dp, null));

        menu.findItem(R.id.menuSelectAll)
                .setIcon(ResourcesCompat.getDrawable(res, R.drawable.ic_select_all_white_24dp, null));

        searchMenuItem = menu.findItem(R.id.menuFilter);
        searchMenuItem.setIcon(ResourcesCompat.getDrawable(res, R.drawable.ic_filter_list_white_24dp, null));
        // The action view must be a FilterView. It is cached here because onPrepareOptionsMenu and
        // collapseFilter use it, so this method has to run first.
        searchView = (FilterView) searchMenuItem.getActionView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menuSort) {
            final Bundle bundle = new Bundle(2);
            bundle.putInt("currentSort", AppUtils.getSortMode(this));
            bundle.putIntArray("types", getSortColumns());
            final SortDialog dialog = new SortDialog();
            dialog.setArguments(bundle);
            dialog.show(getParentFragmentManager(), "sort");
            return true;
        } else if (id == R.id.menuSelectAll) {
            final ObservableListViewModel viewModel = getViewModel();
            ArrayList<T> items = viewModel.getItemsCopy();
            viewModel.filterItems(items);
            viewModel.selected.addAll(items);

            getMainActivity().startSupportActionMode(this);
            return true;
        } else if (id == R.id.menuFavorite) {
            // The item's title becomes the filter text. Passing true also submits it, which
            // collapses the filter field through onQueryTextSubmit.
            final CharSequence query = item.getTitle();
            searchView.setQuery(query.toString(), true);
            return true;
        } else if (item.getGroupId() == R.id.viewGroup) {
            byte type;
            if (id == R.id.view_comfy) {
                type = 0;
            } else if (id == R.id.view_sparse) {
                type = 1;
            } else if (id == R.id.view_list) {
                type = 2;
            } else {
                type = getDefaultViewType();
            }

            TintedHolder holder = null;
            switch (type) {
                case 0:
                    holder = new ComfyAdapter(this);
                    break;
                case 2:
                    holder = new ListMenuAdapter(this);
                    break;
                case 1:
                    holder = new SparseItemAdapter(this);
                    break;
            }
            // Returns false without touching the adapter when the type has no presenter, for
            // example when getDefaultViewType gives a value outside 0–2.
            if (holder == null) return false;

            this.viewPresenter = holder;
            // The recycled pool is cleared so that no holder built by the old presenter gets bound
            // again under the new one.
            RecyclerView.RecycledViewPool pool = recyclerView.getRecycledViewPool();
            pool.clear();

            // reset adapter
            adapter.viewFactory = viewPresenter;
            adapter.notifyDataSetChanged();

            // The tapped item's icon becomes the view menu icon. The type is saved so
            // createViewPresenter restores this layout next time.
            getViewMenuItem().setIcon(item.getIcon());
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putInt(getPreferenceKey() + "_presenter", type)
                    .apply();
            return true;
        }
        return false;
    }

    /**
     * A non-empty query tints the icon with the accent color and keeps it always visible. An empty
     * or null query removes the tint and shows it only if there is room. The collapse-action-view
     * flag is kept in both cases.
     */
    public final void updateFilterIcon(String query) {
        final Drawable icon = searchMenuItem.getIcon();

        PorterDuffColorFilter filter = null;
        int showAsAction = MenuItem.SHOW_AS_ACTION_IF_ROOM;
        if (!TextUtils.isEmpty(query)) {
            filter = new PorterDuffColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
        }

        // mutate() keeps the tint on this drawable alone, not on other users of the same resource.
        icon.mutate().setColorFilter(filter);
        searchMenuItem.setIcon(icon);
        searchMenuItem.setShowAsActionFlags(showAsAction | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        final String query = getCurrentQuery();

        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // The query hint lists the hints of all filter factories, comma separated
        final Context context = getContext();
        // For example, factories giving "a", null and "b" produce the hint "a,b".
        final StringBuilder hint = new StringBuilder();
        for (PlayerFactory factory : filters.filters) {
            final String factoryHint = factory.getName3(context);
            if (factoryHint != null) {
                if (hint.length() != 0) {
                    hint.append(',');
                }
                hint.append(factoryHint);
            }
        }
        searchView.setQueryHint(hint.toString());
        // Puts the current filter text back into the field without submitting it.
        searchView.setQuery(query, false);
        searchView.setOnQueryTextListener(getSearchListener());

        updateFilterIcon(query);
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed here.
        return false;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = true;
        final int viewId = item.getItemId();
        if (viewId == R.id.menuSelectAll) {
            final ObservableListViewModel viewModel = getViewModel();
            final ArrayList<T> itemCopy = viewModel.getItemsCopy();
            viewModel.filterItems(itemCopy);
            viewModel.selected.addAll(itemCopy);
            // The mode is already open here, so the adapter has to be refreshed directly to show
            // the new selection.
            adapter.notifyDataSetChanged();
        } else if (viewId == R.id.menuClear) {
            getViewModel().selected.clear();
            mode.finish();
        } else if (viewId == R.id.menuSelectRange) {
            // Works only with exactly two remembered items. With items at positions 7 and 3 the
            // sorted pair is [3,7], and positions 3 through 7 (five items) are selected. If either
            // item is no longer in the adapter, the sorted pair starts with -1 and nothing
            // changes.
            if (selectedItems.size() == 2) {
                final ObservableListViewModel viewModel = getViewModel();
                int[] indices = new int[]{adapter.indexOf(selectedItems.getFirst()), adapter.indexOf(selectedItems.getLast())};
                Arrays.sort(indices);
                if (indices[0] != -1) {
                    for (int position = indices[0]; position <= indices[1]; position++) {
                        viewModel.setSelected((T) adapter.getItem(position), true);
                    }

                    adapter.notifyDataSetChanged();
                    // After a range is applied the remembered items are dropped, which hides the
                    // range action.
                    selectedItems.clear();
                    selectRangeMenuItem.setVisible(selectedItems.size() == 2);
                }
            }
        } else {
            // Other actions are passed to the activity together with the selection. For
            // add-to-playlist, the selection is first put in display order: adapter items A, B, C
            // with {C, A} selected become [A, C].
            MediaSource items = getSelectionModel();
            if (viewId == R.id.menuAddToPlayList && items != null) {
                final Collection models = items.getItems();
                final List<T> displayOrder = new ArrayList<>(adapter.items);
                displayOrder.retainAll(models);
                items = new FileSelection(displayOrder, items.getFileSystem2());
            }

            final MainActivity activity = getMainActivity();
            if (activity == null) return true;

            result = activity.handleMenuAction(item, items);
            // Tagging the mode FALSE makes onDestroyActionMode keep the selection after the
            // properties action.
            if (result && viewId == R.id.menuFileProperties) {
                mode.setTag(Boolean.FALSE);
                mode.finish();
            }
        }
        return result;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflate a menu resource providing context menu items
        final MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_action_base, menu);

        final Resources res = getResources();
        Drawable icon = ResourcesCompat.getDrawable(res, R.drawable.ic_info_white_24dp, null);
        menu.findItem(R.id.menuFileProperties).setIcon(icon);

        icon = ResourcesCompat.getDrawable(res, R.drawable.ic_clear_white_24dp, null);
        menu.findItem(R.id.menuClear).setIcon(icon);

        icon = ResourcesCompat.getDrawable(res, R.drawable.ic_select_all_white_24dp, null);
        menu.findItem(R.id.menuSelectAll).setIcon(icon);

        icon = ResourcesCompat.getDrawable(res, R.drawable.ic_format_line_spacing_white_24dp, null);
        selectRangeMenuItem = menu.findItem(R.id.menuSelectRange);
        selectRangeMenuItem.setIcon(icon);

        final MainActivity activity = getMainActivity();
        // The activity adds its own actions to the menu. The adapter refresh then redraws items in
        // selection mode, and storing the mode makes later taps toggle selection.
        activity.populateMenu(menu, this);
        adapter.notifyDataSetChanged();
        actionMode = mode;
        return true;
    }

    /**
     * Called for taps made while no action mode is open.
     */
    public abstract void selectItem(int position, MediaEntry item);

    @Override
    public final void onItemAction(BaseClickableHolder holder, int position) {
        final T item = (T) adapter.getItem(position);
        final ActionMode actionMode = this.actionMode;
        if (actionMode == null) {
            selectItem(position, item);
        } else {
            final ObservableListViewModel viewModel = getViewModel();
            final Set<T> selectedSet = viewModel.selected;
            // remove() returns true if the item was selected, so after this line selected is true
            // only when the item was not selected before. In that case it is added back.
            final boolean selected = !selectedSet.remove(item);
            if (selected) selectedSet.add(item);

            holder.itemView.setSelected(selected);
            // If the last selected item is cleared, the action mode is closed.
            if (viewModel.selected.isEmpty()) actionMode.finish();

            selectedItems.remove(item);
            if (selected) {
                // Keeps only the newest two: with [A, B] remembered, selecting C gives [B, C].
                if (selectedItems.size() == 2) selectedItems.removeFirst();
                selectedItems.addLast(item);
            }
            selectRangeMenuItem.setVisible(selectedItems.size() == 2);
        }
    }

    /** Collapses the filter field (split screen: before another pane takes over the menu). */
    public final void closeSearch() {
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        // Filtering is already applied as the text changes, so submitting only collapses the
        // field.
        searchMenuItem.collapseActionView();
        return true;
    }

    @Override
    public final boolean onQueryTextChange(String query) {
        final String oldQuery = getCurrentQuery();
        Filter filter = null;
        // The first factory that builds a non-null filter wins. If none does, a null filter is
        // set, which removes filtering.
        for (PlayerFactory factory : filters.filters) {
            filter = factory.createSource(query);
            if (filter != null) break;
        }

        getViewModel().setFilter(filter);
        final String newQuery = getCurrentQuery();
        // The icon is updated only when the query switches between empty and non-empty. Going from
        // "" to "a" updates it; going from "a" to "ab" does not.
        if (TextUtils.isEmpty(oldQuery) != TextUtils.isEmpty(newQuery)) {
            updateFilterIcon(newQuery);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        final ObservableListViewModel model = getViewModel();
        if (model != null) {
            // Each resume creates a new handler, because onPause discards the old one. If a
            // selection is still there without an action mode, the mode is restarted.
            scheduleRefresh(true);
            selectionCallback = new ListUpdateHandler(adapter, this);
            model.setListener(selectionCallback);
            if (actionMode == null && !model.selected.isEmpty()) {
                getMainActivity().startSupportActionMode(this);
            }

            // Scrolls to the model's current entry when it is in the adapter. indexOf returns a
            // negative value when it is not, and then no scroll happens.
            if (model instanceof FileSystemViewModel) {
                final MediaEntry item = ((FileSystemViewModel) model).currentEntry;
                if (item != null) {
                    int position = adapter.indexOf(item);
                    if (position >= 0) {
                        recyclerView.scrollToPosition(position);
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        final ObservableListViewModel model = getViewModel();
        if (model != null && selectionCallback != null) {
            // The listener is detached first so no new updates arrive.
            // removeCallbacksAndMessages(null) then drops every pending message, and the callback
            // is cleared.
            model.setListener(null);
            final ListUpdateHandler handler = selectionCallback;
            handler.removeCallbacksAndMessages(null);
            handler.callback = null;
            selectionCallback = null;
        }
    }

    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Applies the saved sort order once the view exists.
        AppUtils.applySortOrder(this);
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        this.actionMode = null;
        selectedItems.clear();
        // The check is by identity, so only the Boolean.FALSE constant set by the properties
        // action keeps the selection. Any other tag, including none, clears it and refreshes the
        // adapter.
        if (mode.getTag() != Boolean.FALSE) {
            getViewModel().selected.clear();
            adapter.notifyDataSetChanged();
        }
    }

    // Collapses the filter view if it is expanded; returns whether it was
    public final boolean collapseFilter() {
        if (searchView.isIconified()) {
            return false;
        }
        // Collapses through the toolbar when there is one, and otherwise through the menu item
        // itself.
        final Toolbar toolbar = getToolbar();
        if (toolbar == null) {
            searchMenuItem.collapseActionView();
        } else {
            toolbar.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean isSelectable() {
        // Asking this collapses an open filter field as a side effect. It returns true only when
        // the field was expanded.
        return collapseFilter();
    }
}
