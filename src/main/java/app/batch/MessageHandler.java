/*
 * Runs on a handler thread and turns each posted action state into UI on the explorer activity.
 * Any scanning dialog is first dismissed; then the state opens the destination picker, shows
 * progress, shows the confirm or overwrite dialog, reports an error, or opens a new scanning
 * dialog. The view model is held weakly, so a pending message does not keep it alive, and a
 * message is ignored once it is gone. The host must be the explorer activity, because it is cast
 * to that type.
 */
package app.batch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lorsalor.explorer.UsbExplorerActivity;
import com.lorsalor.fs.IFileSystem;
import com.lorsalor.util.TransferService;
import com.lanmebex.nexususb.importer.R;

import java.lang.ref.WeakReference;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.ui.BaseRecyclerFragment;
import app.ui.ButtonDialogFragment;
import app.ui.DestFolderFragment;
import app.ui.OverwriteListFragment;
import app.ui.RunningListener;
import app.ui.ScanDialogFragment;
import app.ui.SplitFilesFragment;
import app.ui.StorageFragment;
import app.ui.TransferConfirmDialog;
import androidx.preference.PreferenceManager;

public final class MessageHandler extends Handler {

    public final ActionListener host;
    public final WeakReference<ActionViewModel> viewModelRef;

    public MessageHandler(ActionListener host, ActionViewModel owner) {
        this.host = host;
        viewModelRef = new WeakReference<>(owner);
    }

    @Override
    public final void handleMessage(Message msg) {
        final ActionViewModel viewModel = viewModelRef.get();
        if (viewModel == null) {
            return;
        }
        // msg.obj must be an ActionState.
        final ActionState state = (ActionState) msg.obj;
        final UsbExplorerActivity activity = (UsbExplorerActivity) host;
        // Any scanning dialog is removed before every state, so a CreatingState replaces the old
        // dialog instead of stacking a second one.
        if (activity.scanFragment != null) {
            final androidx.fragment.app.FragmentManager manager = activity.getSupportFragmentManager();
            final androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(activity.scanFragment);
            transaction.commit();
            activity.scanFragment = null;
        }
        // This is an identity check, so only the shared GET_DEST_STATE instance opens the picker.
        if (state == ActionViewModel.GET_DEST_STATE) {
            ButtonDialogFragment destDialog = (ButtonDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("destDialog");
            // An existing destDialog means the picker is already showing, so it is not shown
            // twice.
            if (destDialog == null) {
                final SharedPreferences basePrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // If the enableWrite preference is off, a toast explains why and the pending
                // action is reset.
                if (!basePrefs.getBoolean("enableWrite", false)) {
                    Toast.makeText(activity, R.string.prefEnableWrite, Toast.LENGTH_LONG).show();
                    viewModel.reset();
                    return;
                }
                final androidx.fragment.app.Fragment fragment = activity.getCurrentFragment();
                int curFsIndex;
                if (fragment instanceof BaseRecyclerFragment) {
                    // The destination is the other side, so a list fragment at index 0 gives 1 and
                    // at index 1 gives 0. A split view always targets 1.
                    curFsIndex = 1 - ((BaseRecyclerFragment) fragment).getFsIndex();
                } else if (fragment instanceof SplitFilesFragment) {
                    curFsIndex = 1;
                } else {
                    // Any other fragment is recorded as an exception, and the message is dropped
                    // without a reset.
                    FirebaseCrashlytics crashReporter = activity.errorReporter;
                    if (fragment == null) {
                        crashReporter.recordException(new NullPointerException("No Current Fragment"));
                    } else {
                        crashReporter.recordException(new IllegalArgumentException("Unexpected Fragment Type: " + fragment.getClass().getName()));
                    }
                    return;
                }
                final Bundle args = StorageFragment.createArguments(curFsIndex,
                        TransferService.getActionName(activity, viewModel.pendingAction), activity.getString(R.string.selectDestLabel));
                Class toSelect[];
                final IFileSystem curFileSystem = activity.getApp().getFileSystemManager().getFileSystem(curFsIndex);
                // With no file system, only the storage page is shown. Index 0 with a file system
                // shows only the folder page. Otherwise the folder page is added only when
                // PATH_CACHE has an entry for that file system's size.
                if (curFileSystem == null || curFsIndex != 0) {
                    if (curFileSystem == null) {
                        toSelect = new Class[]{StorageFragment.class};
                    } else {
                        final long fsSize = curFileSystem.getSize();
                        if (FileBrowserViewModel.PATH_CACHE.indexOfKey(fsSize) >= 0) {
                            toSelect = new Class[]{StorageFragment.class, DestFolderFragment.class};
                        } else {
                            toSelect = new Class[]{StorageFragment.class};
                        }
                    }
                } else {
                    toSelect = new Class[]{DestFolderFragment.class};
                }
                destDialog = ButtonDialogFragment.newInstance(args, toSelect);
                activity.showFragment(destDialog, "destDialog");
            }
        } else if (state instanceof RunningState) {
            final RunningState pendingState = (RunningState) state;
            final androidx.fragment.app.Fragment fragment = activity.getCurrentFragment();
            // The progress snack appears for every running state, and the current fragment is told
            // only if it listens.
            activity.showProgressSnack();
            if (fragment instanceof RunningListener) {
                final RunningListener runningListener = (RunningListener) fragment;
                runningListener.onRunning();
            }
        } else if (state instanceof CopySummaryConfirm) {
            //Verify Copy
            activity.showFragment(new TransferConfirmDialog(), "confirmAction");
        } else if (state instanceof OverwriteConfirm) {
            //Review Overwrite
            final Bundle args = new Bundle(1);
            final ButtonDialogFragment dialog = ButtonDialogFragment.newInstance(args, OverwriteListFragment.class);
            activity.showFragment(dialog, "overwriteDialog");
        } else if (state instanceof ErrorState) {
            final ErrorState err = (ErrorState) state;
            // The error is reported, and then the view model is reset.
            activity.reportError(err.message, err.cause);
            viewModel.reset();
        } else if (state instanceof CreatingState) {
            // The new dialog is stored on the activity, so the next message removes it.
            activity.scanFragment = new ScanDialogFragment();
            activity.scanFragment.show(activity.getSupportFragmentManager(), "scanning");
        }
    }

}
