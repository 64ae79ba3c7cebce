/*
 * Shows a list of info items for one file system volume. onViewCreated builds a ViewModelProvider
 * from the activity's volume view model, or pops the back stack if there is none. onStart creates
 * the sorted adapter, schedules a refresh and registers a ListUpdateHandler on the
 * SelectionViewModel, and onStop removes it again. Because both check viewModelProvider, the
 * listener is registered only when onViewCreated found a volume.
 */
package app.ui;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.batch.ActionViewModel;
import app.batch.DetailViewModelFactory;
import app.batch.FileSystemViewModel;
import app.batch.SelectionViewModel;
import com.lorsalor.explorer.UsbExplorerActivity;
import com.lanmebex.nexususb.importer.R;
import androidx.lifecycle.ViewModelProvider;

public class InfoFragment extends BaseFileFragment<InfoItem> {

    public ViewModelProvider viewModelProvider;
    public SortedItemAdapter adapter;

    @Override
    public void onStart() {
        super.onStart();
        // A new adapter is built on every start, so the listener registered below always feeds the
        // adapter that is attached to the list.
        InfoItemAdapter infoItemAdapter = new InfoItemAdapter();
        adapter =
                new SortedItemAdapter(infoItemAdapter);
        getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        scheduleRefresh(true);
        if (viewModelProvider != null) {
            SelectionViewModel detailViewModel =
                    viewModelProvider.get(
                            SelectionViewModel.class);
            detailViewModel.setListener(new ListUpdateHandler(adapter, this));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (viewModelProvider != null) {
            SelectionViewModel detailViewModel =
                    viewModelProvider.get(
                            SelectionViewModel.class);
            detailViewModel.setListener(null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        FileSystemViewModel fsViewModel = activity.getVolumeViewModel((byte) 0, getFsIndex());
        // With no view model for this fragment's volume there is nothing to show, so the fragment
        // pops itself. viewModelProvider then stays null, which onStart and onStop both check.
        if (fsViewModel == null) {
            popBackStackIfNeeded();
        } else {
            androidx.lifecycle.ViewModelStore storeOwner = getViewModelStore();
            Application application = activity.getApplication();
            ActionViewModel actionViewModel = ((UsbExplorerActivity) activity).getActionViewModel();
            DetailViewModelFactory factory = new DetailViewModelFactory(
                    application, actionViewModel, fsViewModel);
            viewModelProvider = new ViewModelProvider(storeOwner, factory);
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
            // Clears the left, top and right margins but keeps the existing bottom margin.
            layoutParams.setMargins(0, 0, 0, layoutParams.bottomMargin);
            recyclerView.setLayoutParams(layoutParams);
        }
    }

    public void onSelectionChanged() {
    }

    @Override
    public void resume() {
        scheduleRefresh(false);
    }

    @Override
    public String getSubtitle() {
        return getString(R.string.info);
    }

    @Override
    public void onItemAction(BaseClickableHolder holder, int position) {

    }
}
