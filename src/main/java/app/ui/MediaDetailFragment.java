/*
 * Pages through media entries one per page in a ViewPager2 and keeps the view model's current
 * entry in step with the visible page. onStart gets the data source from MainActivity, selects the
 * entry named by the documentPath argument, and builds the adapter. Standalone, it uses its own
 * DetailPagerAdapter plus a ListUpdateHandler registered as list listener; nested in a
 * MediaFragment, it delegates to the host's adapter. onStop undoes the listener, timer and
 * callbacks. The options menu drives favorites, rotation, editing and the slide show, whose flag
 * survives recreation through the saved state.
 */
package app.ui;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.batch.FileSystemViewModel;
import app.batch.MediaSource;
import app.batch.ObservableListViewModel;
import app.batch.ViewModelOwner;
import app.media.metadata.MediaEntry;
import app.media.metadata.MetadataReader;
import app.sort.TypeComparator;
import app.util2.AppUtils;
import com.lorsalor.explorer.HotSpotFrameLayout;
import com.lorsalor.explorer.UsbExplorerActivity;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.R;

import storage.file.FileNode;

import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class MediaDetailFragment extends BaseFileFragment<MediaEntry> implements ViewModelOwner, Sortable,
		ItemActionListener, KeyUpListener, MediaSource, ScaleState {
	/**
	 * Either a DetailPagerAdapter (standalone) or a DelegatingAdapter over the host's adapter;
	 * assigned in onStart only when a data source exists.
	 */
	public SortableListAdapter pagerAdapter;
	public FileSystemViewModel dataSource;
	/**
	 * Exists only in standalone mode; onStop removes its messages and sets it to null.
	 */
	public ListUpdateHandler slideShowTimer;
	public ViewPager2 pager;
	public DetailPagerFragment imageLoader;
	/**
	 * Filled heart shown for entries in activeFiles; borderIcon is shown for the rest.
	 */
	public androidx.vectordrawable.graphics.drawable.VectorDrawableCompat icon;
	public androidx.vectordrawable.graphics.drawable.VectorDrawableCompat borderIcon;
	public MenuItem favorite;
	public MenuItem rotate;
	public MenuItem edit;
	public com.google.android.gms.internal.measurement.u_2 fileActions;
	/**
	 * Read in onCreateView from the arguments or the saved state; onResume restarts the show when
	 * it is set.
	 */
	public boolean slideShowActive;
	public MediaFragment host;
	/**
	 * Registered in onStart and unregistered in onStop, so page changes reach onPageChanged only
	 * while the fragment is started.
	 */
	public final ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
		@Override
		public void onPageSelected(int position) {
			onPageChanged(position);
		}
	};

	/**
	 * The slideShow key is only written when true; readers use a default of false, so its absence
	 * means no show.
	 */
	public static MediaDetailFragment newInstance(int fsIndex, String filePath, byte fileTypeMask, int sortOrder,
			boolean startPlaying) {
		MediaDetailFragment fragment = new MediaDetailFragment();
		Bundle args = new Bundle(5);
		args.putInt("fsIndex", fsIndex);
		args.putString("documentPath", filePath);
		args.putByte("fileTypeMask", fileTypeMask);
		args.putInt("sortOrder", sortOrder);
		if (startPlaying) {
			args.putBoolean("slideShow", true);
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Null when there is no parent fragment; this decides standalone versus nested mode
		// through useGridLayout.
		host = (MediaFragment) getParentFragment();
		HotSpotFrameLayout view = (HotSpotFrameLayout) inflater.inflate(R.layout.fragment_media_detail, container, false);
		pager = view.findViewById(R.id.view_pager);
		// Keeps one page on each side of the visible one laid out.
		pager.setOffscreenPageLimit(1);

		Resources res = container.getResources();
		icon = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(res, R.drawable.ic_favorite_white_24dp, null);
		borderIcon = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(res, R.drawable.ic_favorite_border_white_24dp, null);
		View nextView = view.findViewById(R.id.next);
		View prevView = view.findViewById(R.id.previous);

		// Show arrows the first 3 times. Once rotation changes no new arrow fade.
		if (savedInstanceState == null) {
			final SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
			int arrowsShown = prefs.getInt("arrowsShownCount", 0);
			// Trace: stored counts 0, 1 and 2 show the arrows and store 1, 2 and 3; from 3 on the
			// arrows stay invisible.
			boolean showArrows = arrowsShown < 3;
			if (showArrows) {
				prefs.edit().putInt("arrowsShownCount", ++arrowsShown).apply();
			}

			if (showArrows) {
				androidx.vectordrawable.graphics.drawable.VectorDrawableCompat leftIcon = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(res,
						R.drawable.ic_keyboard_arrow_left_white, null);
				androidx.vectordrawable.graphics.drawable.VectorDrawableCompat rightIcon = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(res,
						R.drawable.ic_keyboard_arrow_right_white, null);
				prevView.setBackground(new LayerDrawable(new Drawable[] {
						res.getDrawable(R.drawable.ic_rounded_rect_holo_blue), leftIcon }));
				nextView.setBackground(new LayerDrawable(new Drawable[] {
						res.getDrawable(R.drawable.ic_rounded_rect_holo_blue), rightIcon }));

				// Both arrows fade to fully transparent after a two second delay, but they stay in
				// the layout as hot spots.
				prevView.animate().alpha(0.0f).setStartDelay(2000);
				nextView.animate().alpha(0.0f).setStartDelay(2000);
			} else {
				prevView.setVisibility(View.INVISIBLE);
				nextView.setVisibility(View.INVISIBLE);
			}
		} else {
			prevView.setVisibility(View.INVISIBLE);
			nextView.setVisibility(View.INVISIBLE);
		}

		StepClickListener listener = new StepClickListener(this, nextView, prevView);
		// Register the next/previous arrows as touch hot spots of the layout
		View[] spotViews = { nextView, prevView };
		view.clickListener = listener;
		// One hot spot per entry in spotViews, next first, then previous.
		view.hotSpots = new HotSpotFrameLayout.HotSpot[2];
		for (int i = 0; i < 2; i++) {
			view.hotSpots[i] = new HotSpotFrameLayout.HotSpot(spotViews[i]);
		}

		// A fresh fragment takes the flag from its arguments; a recreated one takes the value
		// saved in onSaveInstanceState.
		if (savedInstanceState == null) {
			slideShowActive = getArguments().getBoolean("slideShow", false);
		} else {
			slideShowActive = savedInstanceState.getBoolean("slideShow");
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("slideShow", slideShowActive);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (pager != null) {
			// Drops the adapter with the view; onStart sets a new one.
			pager.setAdapter(null);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Turns on the loading indicator; onStop turns it off again.
		getToolbar2().setLoading(true);

		MainActivity activity = (MainActivity) requireActivity();
		int fsIndex = getFsIndex();
		// May be null; every adapter and pager setup step below is then skipped.
		dataSource = activity.getVolumeViewModel(getFileTypeMask(), fsIndex);
		if (dataSource != null) {

			// Select the entry named by the documentPath argument, which is consumed
			Bundle args = getArguments();
			String documentPath;
			if (args == null) {
				documentPath = null;
			} else {
				documentPath = args.getString("documentPath");
				// Removing the argument means a later onStart after a stop keeps whichever entry
				// the pager left current instead of jumping back.
				args.remove("documentPath");
			}
			if (documentPath != null) {
				try {
					final FileNode path = ((NexusUsbApplication) dataSource.getApplication()).getFileSystemManager().resolveFile(documentPath);
					Object found = null;
					// The lookup and the read run under the items list's lock, so the index still
					// refers to the same element when it is fetched.
					synchronized (dataSource.items) {
						int index = dataSource.indexOfItem(item -> path.equals(((MediaEntry) item).file));
						if (index >= 0) {
							found = dataSource.items.get(index);
						}
					}
					MediaEntry entry = (MediaEntry) found;
					// An unmatched path leaves the current entry unchanged.
					if (entry != null && entry != dataSource.currentEntry) {
						dataSource.currentEntry = entry;
					}
				} catch (FileNotFoundException e) {
					// Path no longer resolvable: keep the current item
				}
			}

			imageLoader = new DetailPagerFragment(this);
			// Standalone mode owns a DetailPagerAdapter and a ListUpdateHandler, which becomes the
			// data source's listener. Nested mode wraps the host's adapter and registers no
			// listener.
			if (host == null) {
				DetailPagerAdapter adapter = new DetailPagerAdapter(imageLoader);
				adapter.setIdSource(new s5.ErrorReporter(5));
				pagerAdapter = adapter;
				slideShowTimer = new ListUpdateHandler(adapter, this);
				dataSource.setListener(slideShowTimer);
			} else {
				pagerAdapter = new DelegatingAdapter(imageLoader, host.adapter);
			}
			pager.setAdapter(pagerAdapter);
			pager.registerOnPageChangeCallback(pageChangeListener);
			pagerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
				@Override
				public void onChanged() {
					// Keeps the pager on the current entry after the list changed.
					if (dataSource != null && dataSource.currentEntry != null) {
						pager.setCurrentItem(pagerAdapter.indexOf(dataSource.currentEntry), false);
					}
				}
			});

			AppUtils.applySortOrder(this);
			// The position is looked up after applySortOrder(this) returns, so it matches the
			// adapter order as it stands after that call.
			pager.setCurrentItem(pagerAdapter.indexOf(dataSource.currentEntry), false);
		}

		if (getFileTypeMask() == 2) {
			getToolbar2().setEnabled(true);
		}
	}

	/**
	 * Pausing stops the running show and lets the screen turn off; slideShowActive is kept so y0
	 * resumes it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (slideShowActive) {
			// The keep-screen-on flag is only added while the show is active, so it only needs
			// clearing then.
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if (imageLoader != null) {
			imageLoader.setSlideShowRunning(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// onStart runs before onResume, so imageLoader exists here whenever a data source was
		// found.
		startSlideShow();
	}

	@Override
	public void onStop() {
		super.onStop();
		getToolbar2().setEnabled(false);
		getToolbar2().setLoading(false);
		if (pager != null) {
			pager.unregisterOnPageChangeCallback(pageChangeListener);
		}
		// The listener is detached first, so no new list updates reach the handler; then pending
		// messages are dropped and its callback cleared.
		if (dataSource != null && slideShowTimer != null) {
			dataSource.setListener(null);
			slideShowTimer.removeCallbacksAndMessages(null);
			slideShowTimer.callback = null;
			slideShowTimer = null;
		}
		if (imageLoader != null) {
			View pageView = imageLoader.host.getView();
			if (pageView != null) {
				// Detach the system UI visibility listener from the page view
				if (Build.VERSION.SDK_INT >= 30) {
					androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(pageView, null);
				} else {
					pageView.setOnSystemUiVisibilityChangeListener(null);
				}
			}
		}
	}

	/**
	 * Enables the toolbar, keeps the screen on and tells the loader to run the show; called from
	 * onResume and from the slide show menu item.
	 */
	public void startSlideShow() {
		if (slideShowActive) {
			getToolbar2().setEnabled(true);
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			imageLoader.setSlideShowRunning(slideShowActive);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (dataSource != null) {
			// Rotation is only enabled when the current entry is a MetadataReader; rotate itself
			// is found in onCreateOptionsMenu.
			rotate.setEnabled(dataSource.currentEntry instanceof MetadataReader);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MainActivity activity = getMainActivity();
		activity.populateMenu(menu, this);
		inflater.inflate(R.menu.menu_media_detail, menu);
		Resources res = getResources();
		MenuItem fileProperties = menu.findItem(R.id.menuFileProperties);
		fileProperties.setIcon(androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(res, R.drawable.ic_info_white_24dp, null));

		// The favorite item is only shown standalone; in nested mode favorite stays null and
		// updateFavoriteIcon does nothing.
		if (!useGridLayout()) {
			favorite = menu.findItem(R.id.menuFavorite);
			favorite.setVisible(true);
		}

		int currentIndex = pager.getCurrentItem();
		MenuItem slideShow = menu.findItem(R.id.menuSlideShow);
		slideShow.setIcon(androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_slideshow_white_24dp, null));
		slideShow.setVisible(true);

		edit = menu.findItem(R.id.menuEdit);
		edit.setVisible(true);
		edit.setIcon(androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_edit_white_24dp, null));

		fileActions = ((UsbExplorerActivity)activity).fileActions;
		// The bounds check keeps getItem from running on an empty adapter or on a position past
		// its end.
		if (currentIndex != -1 && currentIndex < pagerAdapter.getItemCount()) {
			MediaEntry item = (MediaEntry) pagerAdapter.getItem(currentIndex);
			final com.google.android.gms.internal.measurement.u_2 checker = fileActions;
			if (checker != null) {
				// Edit is enabled only when the checker returns a non-empty collection for the
				// file, and setEnabled runs only when the state changes.
				boolean enabled = !checker.n(item.file).isEmpty();
				if (enabled != edit.isEnabled()) {
					edit.setEnabled(enabled);
				}
			}
			updateFavoriteIcon(item);
		}

		rotate = menu.findItem(R.id.menuRotate);
		// Bit 1 of the file type mask makes the rotate item visible.
		if ((getFileTypeMask() & 1) == 1) {
			rotate.setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		final int id = menuItem.getItemId();
		if (id == R.id.menuSlideShow) {
			int count = pagerAdapter.getItemCount();
			// A show needs at least two items. Example: with 5 items and page 4 showing, the pager
			// first jumps to page 0 without animation.
			if (count > 1) {
				if (count == pager.getCurrentItem() + 1) {
					pager.setCurrentItem(0, false);
				}
				slideShowActive = true;
				startSlideShow();
			}
			return true;
		} else if (id == R.id.menuFavorite) {
			int currentItem = pager.getCurrentItem();
			if (currentItem != -1) {
				MediaEntry current = (MediaEntry) pagerAdapter.getItem(currentItem);
				Set<MediaEntry> activeFiles = dataSource.activeFiles;
				// Toggles the current entry's membership in activeFiles, then refreshes the heart
				// icon to match.
				if (activeFiles.contains(current)) {
					activeFiles.remove(current);
				} else {
					activeFiles.add(current);
				}
				updateFavoriteIcon(current);
			}
		} else if (id == R.id.menuLeft) {
			rotateCurrent(-90);
			return true;
		} else if (id == R.id.menuRight) {
			rotateCurrent(90);
			return true;
		} else if (id == R.id.menuInvert) {
			rotateCurrent(180);
			return true;
		} else if (dataSource != null && dataSource.currentEntry != null) {
			FileSelection selection = new FileSelection(dataSource.currentEntry, getFileSystem2());
			return getMainActivity().handleMenuAction(menuItem, selection);
		}
		return false;
	}

	/**
	 * Rotates the entry in place, then puts a clone of it into the adapter at the same position;
	 * -90, 90 and 180 come from the left, right and invert menu items.
	 */
	public void rotateCurrent(int rotateDegrees) {
		int currentItem = pager.getCurrentItem();
		if (currentItem != -1 && currentItem < pagerAdapter.getItemCount()) {
			MediaEntry current = (MediaEntry) pagerAdapter.getItem(currentItem);
			if (current instanceof MetadataReader) {
				MetadataReader image = (MetadataReader)current;
				image.rotate(rotateDegrees);
				MediaEntry clone = image.clone();
				pagerAdapter.set(currentItem, clone);
			}
		}
	}

	@Override
	public void onItemAction(BaseClickableHolder holder, int fileType) {
		if (!useGridLayout()) {
			StateListener listener = getToolbar2();
			// Standalone, a tap on an item toggles the toolbar between shown and hidden.
			listener.setEnabled(!listener.isShown());
		}
	}

	/**
	 * The page shown changed: its entry becomes the current one, its holder the current page.
	 */
	public void onPageChanged(int position) {
		// Positions outside the adapter are ignored.
		if (position < 0 || position >= pagerAdapter.getItemCount()) {
			return;
		}
		final MediaEntry entry = (MediaEntry) pagerAdapter.getItem(position);
		if (dataSource != null) {
			dataSource.currentEntry = entry;
		}
		// ViewPager2's first child is its inner RecyclerView; the holder is null when the page is
		// not laid out, and then the loader keeps its previous page.
		final RecyclerView.ViewHolder holder = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position);
		if (imageLoader != null && holder instanceof ClickableItemHolder) {
			imageLoader.setCurrentPage((ClickableItemHolder) holder);
		}
		updateFavoriteIcon(entry);
		// Rebuilds the menu, so onCreateOptionsMenu recomputes the edit state and favorite icon
		// for the new entry.
		requireActivity().invalidateOptionsMenu();
	}

	public void updateFavoriteIcon(MediaEntry current) {
		if (favorite != null && dataSource != null) {
			favorite.setIcon(dataSource.activeFiles.contains(current) ? icon : borderIcon);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only key-up actions are handled: D-pad left moves one page back and D-pad right one page
		// forward.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			int keyCode2 = event.getKeyCode();
			if (keyCode2 == KeyEvent.KEYCODE_DPAD_LEFT) {
				pager.setCurrentItem(pager.getCurrentItem() - 1);
				return true;
			} else if (keyCode2 == KeyEvent.KEYCODE_DPAD_RIGHT) {
				pager.setCurrentItem(pager.getCurrentItem() + 1);
				return true;
			}
		}
		return false;
	}

	@Override
	public ObservableListViewModel getViewModel() {
		return dataSource;
	}

	@Override
	public void scheduleRefresh(boolean refreshChecked) {
	}

	@Override
	public int[] getSortColumns() {
		// Bit 1 of the mask selects MediaFragment's column set; otherwise the browse columns are
		// used.
		return (getFileTypeMask() & 1) == 1 ? MediaFragment.VIEW_TYPES2 : BaseBrowseFragment.VIEW_TYPES;
	}

	@Override
	public Collection<MediaEntry> getItems() {
		int item = pager.getCurrentItem();
		// Returns a single-element collection holding the entry on the visible page.
		return Collections.singleton((MediaEntry)pagerAdapter.getItem(item));
	}

	@Override
	public String getTitle2() {
		return null;
	}

	@Override
	public boolean useGridLayout() {
		return host != null;
	}

	public StateListener getToolbar2() {
		// Nested mode, or a fragment with no activity, gets the empty listener, so toolbar calls
		// have no effect.
		if (useGridLayout()) {
			return StateListener.EMPTY;
		}
		MainActivity activity = getMainActivity();
		if (activity == null) {
			return StateListener.EMPTY;
		}
		return activity;
	}

	@Override
	public int getCount() {
		// Returns the sortOrder argument passed to newInstance.
		return getArguments().getInt("sortOrder");
	}

	@Override
	public void setComparator(Comparator comparator) {
		pagerAdapter.sort(comparator);
	}

	@Override
	public Comparator<MediaEntry> getComparator(int fileType) {
		// Type 100 selects the type comparator; any other type gets the comparator AppUtils
		// returns for it. Both are wrapped in an IndexedComparator with the same first argument.
		return fileType == 100
				? new compare.IndexedComparator(4, TypeComparator.INSTANCE)
				: new compare.IndexedComparator(4, AppUtils.getComparatorForType(fileType));
	}
}
