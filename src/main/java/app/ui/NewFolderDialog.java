/*
 * Asks for a folder name and creates the folder through the explorer activity's action view model.
 * The "useActionManager" argument picks the path. When it is true, a pending action of 3 makes the
 * folder inside the first selected entry's file and runs the batch as a transfer. When it is
 * false, the folder goes under the pending node of a destination-folder fragment nested in a
 * button dialog, and the batch is posted on its own event bus. Cancel and the negative button
 * reset the view model on the action-manager path, and so does an empty name.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalor.explorer.UsbExplorerActivity;
import com.lanmebex.nexususb.importer.R;

import app.batch.ActionViewModel;
import app.media.metadata.MediaEntry;
import app.util.MediaUtils;
import filecopy.FileOperationBatch;
import android.graphics.drawable.Drawable;
import storage.file.FileNode;

public class NewFolderDialog extends androidx.fragment.app.DialogFragment implements DialogInterface.OnClickListener {
    public static final int dialogId = 0;
    /**
     * Set in onCreateDialog and read in onClick, so clicks work only after the dialog has been
     * built.
     */
    public EditText nameField;

    @Override
    public final Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

        Drawable icon = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(),
                R.drawable.ic_create_new_folder_white_24dp, null);

        // Inflated with no parent because the dialog builder supplies the container.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_name, null);

        builder.setCancelable(true);
        builder.setIcon(icon);
        builder.setTitle(R.string.newFolder);
        builder.setView(view);
        // Both buttons route to this fragment's own onClick, which tells them apart by the which
        // value.
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);

        TextView nameLabel = view.findViewById(R.id.nameLabel);
        nameLabel.setText(MediaUtils.getTitleLabel(getContext(),R.string.name));

        nameField = view.findViewById(R.id.name);
        return builder.create();
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        final UsbExplorerActivity activity = (UsbExplorerActivity) getActivity();
        // The fragment must be created with arguments that hold this flag; with no arguments
        // bundle, this call throws.
        boolean newActions = getArguments().getBoolean("useActionManager");
        if (newActions) {
            ActionViewModel actVm = activity.getActionViewModel();
            actVm.reset();
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {

            CharSequence text = nameField.getText();
            // An empty or null name creates nothing; the dialog closes, and the pending action
            // ends as on cancel.
            if (text != null && text.length() > 0) {
                final UsbExplorerActivity activity = (UsbExplorerActivity) getActivity();
                String name = text.toString();
                boolean newActions = getArguments().getBoolean("useActionManager");
                if (newActions) {
                    ActionViewModel actVm = activity.getActionViewModel();
                    Integer pendingAction = actVm.pendingAction;
                    if (pendingAction != null && pendingAction.intValue() == 3) {
                        // Assumes a non-empty selection whose first element is a MediaEntry; the
                        // new folder is created inside that entry's file.
                        MediaEntry entry = (MediaEntry) actVm.selected.get(0);
                        FileOperationBatch folderBatch = actVm.createFolder(entry.file, name);
                        // A null batch means no folder operation was built, so no transfer is
                        // started.
                        if (folderBatch != null) {
                            actVm.runTransfer(actVm.pendingAction, folderBatch);
                        }
                    }
                } else {
                    // The destination dialog may be registered under either tag, and "destDialog"
                    // is looked up first.
                    ButtonDialogFragment dialogFragment = (ButtonDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("destDialog");
                    if (dialogFragment == null) {
                        dialogFragment = (ButtonDialogFragment) activity.getSupportFragmentManager()
                                .findFragmentByTag("filesDest");
                    }
                    if (dialogFragment != null) {
                        DestFolderFragment fragment = (DestFolderFragment) dialogFragment.getChildFragmentManager()
                                .findFragmentByTag("destFolder");
                        if (fragment != null) {
                            ActionViewModel actVm = ((UsbExplorerActivity) fragment.getActivity()).getActionViewModel();
                            FileNode src = fragment.viewModel.getPending();
                            if (src != null) {
                                FileOperationBatch folderBatch = actVm.createFolder(src, name);
                                if (folderBatch != null) {
                                    // The batch posts itself on its own bus, so its subscribers
                                    // carry out the folder creation.
                                    folderBatch.eventBus.post(folderBatch);
                                }
                            }
                        }
                    }
                }
            } else if (getArguments().getBoolean("useActionManager")) {
                ((UsbExplorerActivity) getActivity()).getActionViewModel().reset();
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            UsbExplorerActivity activity = (UsbExplorerActivity) getActivity();
            boolean newActions = getArguments().getBoolean("useActionManager");
            if (newActions) {
                ActionViewModel actVm = activity.getActionViewModel();
                actVm.reset();
            }
        }
    }
}
