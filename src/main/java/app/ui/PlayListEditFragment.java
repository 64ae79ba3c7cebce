/*
 * Edits the order of a playlist: entries are shown in a list the user can reorder by dragging, and
 * saving hands the current order to a background task. onCreateView builds the list and looks up a
 * PlaylistLoader keyed by the documentPath argument, leaving the back stack and returning no view
 * when that argument is missing. onResume and onPause attach and detach the loader's listener, so
 * updates reach the adapter only while the fragment is resumed. register closes the dialog on
 * cancel and otherwise copies the adapter's items into a LoadPlaylistTask run on the shared
 * TaskExecutor, whose callback receives the dialog.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.batch.PlaylistLoader;
import app.batch.ViewModelFactory2;
import s5.ErrorReporter;
import app.dialog.StatusEvent;
import androidx.lifecycle.ViewModelProvider;
import app.media.metadata.MediaFileEntry;
import app.tasks.LoadPlaylistTask;

import com.lorsalor.explorer.UsbExplorerActivity;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.R;

import java.util.ArrayList;

public class PlayListEditFragment extends BaseFileFragment<MediaFileEntry> implements StorageProvider {

    public VectorDrawableCompat audioIcon, dragIcon;
    public SortedItemAdapter adapter;
    public PlaylistLoader playListViewModel;

    @Override
    public final String getName() {
        return "editPlayList";
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The loader stays null when onCreateView found no documentPath, so both lifecycle hooks
        // check it before touching the listener.
        if(playListViewModel != null) {
            playListViewModel.setListener(new ListUpdateHandler(adapter, this));
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if(playListViewModel != null) {
            playListViewModel.setListener(null);
        }
    }

    @Override
    public final void onItemAction(@NonNull BaseClickableHolder clickableHolder, int positionInAdapter) {
    }

    @Override
    public final StatusEvent[] getVolumes(Context context) {
        return new StatusEvent[] { new StatusEvent(DialogInterface.BUTTON_POSITIVE,
          context.getString(R.string.save)), new StatusEvent(DialogInterface.BUTTON_NEGATIVE,
          context.getString(android.R.string.cancel))};
    }

    @Override
    public final void register(int choice, ButtonDialogFragment dialogFragment) {
        // Only the negative button cancels; every other choice, including the positive Save
        // button, goes on to save.
        if(choice == DialogInterface.BUTTON_NEGATIVE) {
            dialogFragment.dismiss();
            return;
        }
        // The dialog is not dismissed here; PlaylistLoadCallback receives it, so closing it is
        // left to the callback once the task reports back.
        scheduleRefresh(true);
        PlaylistLoader listViewModel = playListViewModel;
        PlaylistLoadCallback resultHandler = new PlaylistLoadCallback(this, dialogFragment);
        // The items are copied into a new list so the task works on a snapshot, and drags made
        // while it runs do not change what is saved.
        ArrayList entries = new ArrayList<>(adapter.items);
        // submitRunnable always queues on the main executor; the type byte 32 only ends up in the
        // top bits of the task's id.
        TaskExecutor.getInstance().submitRunnable(new LoadPlaylistTask(listViewModel, resultHandler, entries, 16), (byte) 32);
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        dragIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_drag_handle_white_24dp, null);
        audioIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_audiotrack_white_24dp, null);
        HolderFactory itemFactory = new HolderFactory(this, 5);
        adapter = new SortedItemAdapter(itemFactory);
        adapter.setIdSource(new ErrorReporter(5));
        RecyclerView list = recyclerView;
        //Lets the user drag entries to reorder the playlist
        ItemTouchHelper touchHelper = new ItemTouchHelper(new PlaylistTouchCallback(this));
        touchHelper.attachToRecyclerView(list);
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
        Bundle args = getArguments();
        // Without arguments, or without a documentPath among them, the fragment pops itself and
        // returns a null view.
        if (args == null) {
            popBackStackIfNeeded();
        } else {
            String playList = args.getString("documentPath");
            if (playList == null) {
                popBackStackIfNeeded();
            } else {
                UsbExplorerActivity activity = (UsbExplorerActivity) requireActivity();
                NexusUsbApplication nexusUsbApplication = activity.getApp();
                ViewModelFactory2 factory2 = new ViewModelFactory2(nexusUsbApplication, playList, 2);
                ViewModelProvider modelProvider = new ViewModelProvider(activity, factory2);
                // The named model is scoped to the activity, so it outlives this fragment's view
                // and is shared by everyone asking for the same playlist.
                playListViewModel = modelProvider.get("playList:" + playList, PlaylistLoader.class);
                return root;
            }
        }
        return null;
    }
}
