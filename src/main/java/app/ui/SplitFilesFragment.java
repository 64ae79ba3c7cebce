/*
 * Hosts two FileListFragment panes side by side, stacked in portrait, and forwards menu, search,
 * sort and selection calls to the active pane. The primary pane is created whenever it is missing.
 * The secondary pane is created only when a destination file system exists; otherwise a dialog
 * asks the user to pick one. A touch on the unfocused container switches the active pane, which
 * moves the focus drawable, updates the subtitle and re-prepares the options menu. The active
 * pane's index is saved so focus survives recreation.
 */
package app.ui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.batch.FilteredMediaSource;
import app.batch.MediaSource;
import callback.BaseCallback;
import com.lorsalor.explorer.OnTouchFrameLayout;
import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.R;
import storage.file.FileNode;

import java.util.Comparator;

public class SplitFilesFragment extends Fragment implements Selectable,
        View.OnTouchListener, SearchView.OnQueryTextListener, Sortable,
        BaseCallback {
    /**
     * secondaryPane stays null when no destination file system was available at creation, and
     * activePane is the pane that receives forwarded calls.
     */
    public FileListFragment primaryPane, secondaryPane, activePane;
    /**
     * focusedContainer tracks the container that wears the focus drawable; onTouch compares
     * against it to ignore touches on the side that already has focus.
     */
    public OnTouchFrameLayout primaryContainer, secondaryContainer,
            focusedContainer;
    /**
     * Kept from onCreateOptionsMenu so setActivePane can re-prepare the menu for the newly active
     * pane.
     */
    public Menu optionsMenu;
    public Drawable focusDrawable;

    @Override
    public void logError(String message, Throwable t) {
        // Errors are logged through the active pane and dropped when there is none.
        if (activePane != null) {
            activePane.logError(message, t);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String subtitle = activePane == null ?
                null : activePane.getSubtitle();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(subtitle);
    }

    @Override
    public Comparator getComparator(int transferType) {
        return activePane.getComparator(transferType);
    }

    @Override
    public boolean onQueryTextSubmit(String filter) {
        return activePane.onQueryTextSubmit(filter);
    }

    public FilteredMediaSource createTransferTask(FileListFragment fragment,
                                                  MediaSource mediaSource) {
        // The destination is the other pane's pending folder: a transfer from the primary pane
        // targets the secondary pane, and the reverse. If that pane is missing or has nothing
        // pending, null is returned.
        FileListFragment pane = fragment == primaryPane ?
                secondaryPane : primaryPane;
        FileNode destFolder = pane == null ? null : pane.sessionState.getPending();
        if (destFolder == null) {
            return null;
        } else {
            return new FilteredMediaSource(mediaSource,
                    new com.google.android.gms.internal.measurement.u_2(
                            destFolder));
        }
    }

    @Override
    public int[] getSortColumns() {
        return BaseBrowseFragment.VIEW_TYPES;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public String getTitle2() {
        return activePane.getTitle2();
    }

    @Override
    public void setComparator(Comparator comparator) {
        activePane.setComparator(comparator);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Resources resources = getResources();
        focusDrawable = resources.getDrawable(R.drawable.files_focus_rect);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout vg = (LinearLayout) inflater.inflate(R.layout.fragment_files_split,
                container, false);

        primaryContainer = (OnTouchFrameLayout) vg.findViewById(
                R.id.container_primary);
        secondaryContainer = (OnTouchFrameLayout) vg.findViewById(
                R.id.container_secondary);

        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //Stack the containers vertically
            vg.setOrientation(LinearLayout.VERTICAL);
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        // Child fragments survive recreation, so the panes are looked up by container id first and
        // created only when the primary pane is absent.
        primaryPane = (FileListFragment) fragmentManager.findFragmentById(
                R.id.container_primary);

        secondaryPane = (FileListFragment) fragmentManager.findFragmentById(
                R.id.container_secondary);

        if (primaryPane == null) {
            primaryPane = FileListFragment.newInstance(0);
            IFileSystem destSystem = ((NexusUsbApplication)
                    getContext().getApplicationContext()).fileSystemManager.getFileSystem(1);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.container_primary, primaryPane);
            // Without a destination file system, only the primary pane is committed and a dialog
            // asks for destination storage, leaving secondaryPane null.
            if (destSystem == null) {
                fragmentTransaction.commit();
                ButtonDialogFragment
                        .newInstance(StorageFragment.createArguments(1,
                                getString(R.string.fileManager),
                                getString(R.string.selectDestLabel)), StorageFragment.class)
                        .show(getActivity().getSupportFragmentManager(),
                                "filesDest");
            } else {
                secondaryPane =
                        FileListFragment.newInstance(1);
                //Share the primary pane's menu items
                secondaryPane.searchMenuItem = primaryPane.searchMenuItem;
                secondaryPane.searchView = primaryPane.searchView;
                secondaryPane.newFolderItem = primaryPane.newFolderItem;

                fragmentTransaction.add(R.id.container_secondary, secondaryPane);
                fragmentTransaction.commit();
            }
            setActivePane(primaryPane);
        } else if (savedInstanceState != null) {
            // On recreation, the saved focus value picks the pane. 1 selects the secondary pane;
            // anything else, including a missing key that defaults to 0, selects the primary pane.
            int focus = savedInstanceState.getInt(
                    "focus", 0);
            if (focus == 1) {
                setActivePane(secondaryPane);
            } else {
                setActivePane(primaryPane);
            }
        } else if (activePane == null) {
            //Start at first pane
            setActivePane(primaryPane);
        } else {
            // The panes and active pane already exist here, so only the new container views need
            // their backgrounds and touch listeners set.
            updateContainerBackgrounds();
        }

        return vg;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return activePane.onQueryTextChange(query);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // View-group items go to both panes so they change together. When a secondary pane exists,
        // its result is the one returned.
        if (item.getGroupId() == R.id.viewGroup) {
            boolean handled = primaryPane.onOptionsItemSelected(item);
            if (secondaryPane == null) {
                return handled;
            }
            return secondaryPane.onOptionsItemSelected(item);
        } else {
            return activePane.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        activePane.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        //Only inflate menu for source
        primaryPane.onCreateOptionsMenu(menu, menuInflater);
        // Kept so setActivePane can re-prepare the menu. The primary pane's menu items are copied
        // again after it has built the menu, so both panes use the same items.
        optionsMenu = menu;
        if (secondaryPane != null) {
            secondaryPane.searchMenuItem = primaryPane.searchMenuItem;
            secondaryPane.searchView = primaryPane.searchView;
            secondaryPane.newFolderItem = primaryPane.newFolderItem;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (activePane != null) {
            // Stores the active pane's fs index under focus; onCreateView maps 1 back to the
            // secondary pane.
            savedInstanceState.putInt("focus", activePane.getFsIndex());
        }
    }

    @Override
    public boolean isSelectable() {
        return activePane.isSelectable();
    }

    public void refresh() {
        activePane.finishActionMode();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only the unfocused container has this listener attached (see
        // updateContainerBackgrounds); a touch on the focused one is ignored.
        if (view != focusedContainer) {
            if (view == primaryContainer) {
                if (activePane != primaryPane) {
                    //End the action mode before switching panes
                    activePane.finishActionMode();
                    setActivePane(primaryPane);
                }
            } else if (secondaryPane != null && activePane != secondaryPane) {
                //Touch came from the secondary container
                activePane.finishActionMode();
                setActivePane(secondaryPane);
            }
        }
        // Returning false lets the touch carry on normally, so the same tap both moves focus and
        // reaches the pane's views.
        return false;
    }

    /**
     * Switching the active pane moves the focus background and touch listeners and updates the
     * subtitle. Once the options menu exists, it also closes the search and re-prepares the menu
     * for the new pane.
     */
    public void setActivePane(FileListFragment fileListFragment) {
        activePane = fileListFragment;

        updateContainerBackgrounds();

        //Update Subtitle to match
        String subtitle = activePane == null ?
                null : activePane.getSubtitle();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(subtitle);

        //Update the optionsMenu to match
        if (optionsMenu != null) {
            // The search view is shared between panes, so it is closed before the new pane
            // prepares the menu.
            activePane.closeSearch();
            activePane.onPrepareOptionsMenu(optionsMenu);
        }
    }

    public void updateContainerBackgrounds() {
        //Update Container background
        if (activePane == primaryPane) {
            primaryContainer.setBackground(focusDrawable);
            secondaryContainer.setBackground(null);
            focusedContainer = primaryContainer;
            primaryContainer.setOnDispatchTouchListener(null);
            secondaryContainer.setOnDispatchTouchListener(this);
        } else if (activePane == secondaryPane) {
            primaryContainer.setBackground(null);
            secondaryContainer.setBackground(focusDrawable);
            focusedContainer = secondaryContainer;
            primaryContainer.setOnDispatchTouchListener(this);
            secondaryContainer.setOnDispatchTouchListener(null);
        }
    }
}
