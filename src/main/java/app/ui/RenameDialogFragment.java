/*
 * Asks for a new name for the first selected entry. If the name differs, it queues a RenameJob in
 * a FileOperationBatch and runs it through the activity's ActionViewModel. Both buttons report to
 * onClick. Cancel, back or an unchanged name reset the action model. onCreateDialog always applies
 * FileNameFilter to the field and prefills it with the current name only when the pending action
 * is 6.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.batch.ActionViewModel;
import app.media.metadata.MediaEntry;
import app.util.MediaUtils;
import com.lorsalor.explorer.UsbExplorerActivity;
import com.lanmebex.nexususb.importer.R;
import events.EventBus;
import filecopy.FileOperationBatch;
import filecopy.JobType;
import filecopy.RenameJob;
import storage.file.FileNode;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows the rename dialog and renames the selected entry when confirmed.
 */
public class RenameDialogFragment extends androidx.fragment.app.DialogFragment
        implements DialogInterface.OnClickListener {
    public static final int defaultMode = 0;
    public EditText nameInput;

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        final ActionViewModel actionModel =
                ((UsbExplorerActivity) getActivity()).getActionViewModel();
        actionModel.reset();
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final ActionViewModel actionModel =
                ((UsbExplorerActivity) getActivity()).getActionViewModel();
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                actionModel.reset();
                return;
            case DialogInterface.BUTTON_POSITIVE:
                // The selection is copied to a list so its first element can be read by index.
                final String name = nameInput.getText().toString();
                final ArrayList<?> sel = new ArrayList<>(actionModel.selected);
                final MediaEntry destInfo = (MediaEntry) sel.get(0);
                // An unchanged name is treated like cancel.
                if (destInfo.getName().equals(name)) {
                    actionModel.reset();
                } else {
                    final Integer pendingAction = actionModel.pendingAction;
                    // Without a pending action nothing happens and the model is left as it is.
                    if (pendingAction == null) {
                        return;
                    }
                    // Only pending action 6 renames; any other value returns without effect.
                    if (pendingAction == 6) {
                        final EventBus receiver = EventBus.getInstance();
                        final FileOperationBatch action = new FileOperationBatch(receiver);
                        final FileNode item = ((MediaEntry) actionModel.selected.get(0)).file;
                        final FileNode parent = item.getParent();
                        final String operation = actionModel.getApplication().getString(R.string.rename);
                        // A node with no parent has no folder to rename in, so the failure is
                        // logged with an IOException and nothing is queued.
                        if (parent == null) {
                            actionModel.logError(
                                    actionModel.getApplication().getString(R.string.failed, operation),
                                    new IOException("Null Parent")
                            );
                            return;
                        }
                        // The batch's job list is guarded by its own monitor.
                        synchronized (action.jobs) {
                            action.jobs.add(new RenameJob(item, name));
                        }
                        try {
                            // The ordinal 6 selects the JobType; summarize runs against the parent
                            // folder, and an IOException there resets the model and logs the
                            // failure.
                            action.summarize(parent, JobType.values()[pendingAction]);
                        } catch (final IOException e) {
                            actionModel.reset();
                            actionModel.logError(
                                    actionModel.getApplication().getString(R.string.failed,
                                            operation), e
                            );
                            return;
                        }
                        // runTransfer gets the same pending action and the filled batch.
                        actionModel.runTransfer(actionModel.pendingAction, action);
                        return;
                    }
                    return;
                }
            default:
        }
    }

    @Override
    public final Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        final View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_name, null);
        final ActionViewModel actionModel =
                ((UsbExplorerActivity) getActivity()).getActionViewModel();
        // Cancelable, so back press and outside touches reach onCancel.
        builder.setCancelable(true);
        builder.setTitle(R.string.rename);
        builder.setView(view);
        // This fragment handles both buttons in onClick.
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        final TextView left = view.findViewById(R.id.nameLabel);
        left.setText(MediaUtils.getTitleLabel(getContext(), R.string.name));
        nameInput = view.findViewById(R.id.name);
        // FileNameFilter restricts what can be typed as a name.
        nameInput.setFilters(new InputFilter[]{new FileNameFilter()});
        final Integer pendingAction = actionModel.pendingAction;
        // The field starts with the entry's current name only for the rename action.
        if (pendingAction != null && pendingAction == 6) {
            final String filename =
                    ((MediaEntry) new ArrayList<>(actionModel.selected).get(0)).getName();
            nameInput.setText(filename);
        }
        return builder.create();
    }
}
