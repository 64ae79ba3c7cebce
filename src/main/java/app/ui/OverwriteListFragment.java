/*
 * Lists file records from a SortedPlaylistViewModel, lets the user toggle them into the model's
 * selected set, and on confirmation hands the chosen files to a pending transfer job as
 * overwrites. onCreate obtains the model, and onViewCreated then builds the adapter, layout and
 * toolbar menu and attaches a list listener to the model, so onCreate must run first;
 * onDestroyView detaches that listener. Row taps and the select-all and clear menu items edit the
 * selection. register reacts to the dialog buttons, either starting the transfer through the
 * activity's action model or resetting it on cancel, and getVolumes supplies those buttons'
 * labels.
 */
package app.ui;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.batch.ActionViewModel;
import app.batch.ConfirmMessage;
import app.batch.SortedPlaylistViewModel;
import app.batch.ViewModelFactory2;
import app.dialog.StatusEvent;
import filecopy.FileOperationBatch;
import filecopy.FileRecord;
import androidx.lifecycle.ViewModelProvider;
import app.log.TransferServiceConnection;

import com.lorsalor.explorer.UsbExplorerActivity;
import com.lorsalor.util.TransferService;
import com.lanmebex.nexususb.importer.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class OverwriteListFragment extends BaseFileFragment<FileRecord> implements StorageProvider, Toolbar.OnMenuItemClickListener {

    public SortedItemAdapter adapter;
    public SortedPlaylistViewModel viewModel;
    public final NumberFormat numberFormat = NumberFormat.getNumberInstance();
    public final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    public final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    @Override
    public final String getTitle() {
        return getString(R.string.confirmOverwrites);
    }

    @NonNull
    @Override
    public final String getName() {
        return "confirmOverwrites";
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Application application = requireActivity().getApplication();
        ActionViewModel actionViewModel = ((UsbExplorerActivity) requireActivity()).getActionViewModel();
        ViewModelFactory2 factory = new ViewModelFactory2(application, actionViewModel, 1);
        // Scoped to this fragment, so the model and its selection survive configuration changes of
        // the view and are cleared only when the fragment itself goes away.
        viewModel = new ViewModelProvider(this, factory).get(SortedPlaylistViewModel.class);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        HolderFactory holderFactory = new HolderFactory(this, 1);
        adapter = new SortedItemAdapter(holderFactory);
        LinearLayoutManager layoutManager = setupLayoutManager(false);
        // Only a grid layout gets a span lookup, and it is given the adapter so span sizes can
        // follow the item at each position; a plain linear layout is used as it is.
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new PlaylistSpanSizeLookup(gridLayoutManager, adapter));
        }
        recyclerView.setAdapter(adapter);
        // Model updates reach the adapter through this listener; onDestroyView sets it back to
        // null so the model stops holding the adapter of a destroyed view.
        viewModel.setListener(new ListUpdateHandler(adapter, null));
        Toolbar toolbar = getToolbar();
        toolbar.inflateMenu(R.menu.menu_overwrite);
        Menu menu = toolbar.getMenu();
        toolbar.setOnMenuItemClickListener(this);
        MenuItem menuItem = menu.findItem(R.id.menuClear);
        menuItem.setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_clear_white_24dp, null));
        menuItem = menu.findItem(R.id.menuSelectAll);
        menuItem.setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_select_all_white_24dp, null));
    }

    @Override
    public final void onItemAction(@NonNull BaseClickableHolder clickableHolder, int positionInAdapter) {
        View view = clickableHolder.itemView;
        FileRecord item = (FileRecord) adapter.getItem(positionInAdapter);
        Set<FileRecord> selected = viewModel.selected;
        boolean isSelected;
        // remove returns true only when the item was selected, so one call both tests and
        // deselects; otherwise the item is added. The row's selected state mirrors the set, e.g. a
        // second tap on the same row clears it again.
        if(selected.remove(item)) {
            isSelected = false;
        } else {
            selected.add(item);
            isSelected = true;
        }
        view.setSelected(isSelected);
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        if(menuItem.getItemId() == R.id.menuSelectAll) {
            // filterItems is given a copy of the items and that same list is then added, so
            // whatever the filter leaves in the copy becomes selected; records already selected
            // are ignored by the set.
            ArrayList<FileRecord> currentList = viewModel.getItemsCopy();
            viewModel.filterItems(currentList);
            viewModel.selected.addAll(currentList);
        } else if(menuItem.getItemId() == R.id.menuClear) {
            viewModel.selected.clear();
        }
        // Both branches can change many rows at once, so the whole list is rebound; any other menu
        // item also triggers a rebind and is still reported as handled.
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public final void register(int choice, ButtonDialogFragment dialogFragment) {
        ActionViewModel actionViewModel = ((UsbExplorerActivity) requireActivity()).getActionViewModel();
        if(choice == DialogInterface.BUTTON_POSITIVE) {
            ConfirmMessage confirmMessage = viewModel.playlist;
            if(confirmMessage != null) {
                // The selected records are reduced to their file objects before being merged into
                // the job's overwrite set, and the HashSet drops files that appear more than once.
                Set<FileRecord> selected = viewModel.getSelectedSet();
                Set overwrites = new HashSet<>(selected.size());
                for(FileRecord record : selected) {
                    overwrites.add(record.file);
                }
                confirmMessage.job.overwrites.addAll(overwrites);
                ActionViewModel actionOwner = viewModel.actionModel;
                // The transfer runs only while the action model still holds this confirmation as
                // its state; otherwise the overwrites are recorded but nothing starts.
                if(actionOwner.state == confirmMessage) {
                    TransferServiceConnection notifier = actionOwner.notifier;
                    // The binding goes through the application context, so it is not tied to this
                    // fragment or its activity; the bound flag keeps a second confirmation from
                    // binding again.
                    if(!notifier.bound) {
                        Context context = notifier.context;
                        Intent serviceIntent = new Intent(context, TransferService.class);
                        notifier.bound = context.getApplicationContext().bindService(serviceIntent, notifier, Context.BIND_AUTO_CREATE);
                    }
                    actionOwner.runTransfer(actionOwner.pendingAction, confirmMessage.job);
                }
            }
        } else if(choice == DialogInterface.BUTTON_NEGATIVE) {
            // Cancel discards the pending action; every choice, including ones that match neither
            // branch, still dismisses the dialog below.
            actionViewModel.reset();
        }
        dialogFragment.dismiss();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        viewModel.setListener(null);
    }

    @Override
    public final StatusEvent[] getVolumes(Context context) {
        // Buttons are cancel then confirm; the confirm label depends on the pending job's type and
        // is null while there is no confirmation message.
        ConfirmMessage playList = viewModel.playlist;
        return new StatusEvent[] {
          new StatusEvent(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel)),
          new StatusEvent(DialogInterface.BUTTON_POSITIVE, playList == null ? null : TransferService.getActionLabel(
                  context, playList.type))
        };
    }
}
