/*
 * Shows a dialog listing ResolveInfo entries for the file whose path is in the "documentPath"
 * argument, and hands the chosen entry to the host activity. onCreateDialog resolves the path
 * through the application's file system manager, builds a ResolveInfoAdapter from the list that
 * fileActions.n returns for that file, and sets this fragment as the click listener. onClick
 * resolves the path again and calls editFile with the entry at the clicked position. The host must
 * be a UsbExplorerActivity whose application is a NexusUsbApplication, since both are cast.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;

import androidx.core.content.res.ResourcesCompat;
import com.lorsalor.explorer.UsbExplorerActivity;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.R;

import storage.file.FileNode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/** Displays the options for opening the selected {@link FileNode} */
public class ResolveDialogFragment extends androidx.fragment.app.DialogFragment implements DialogInterface.OnClickListener {

    public static final int DEFAULT_VALUE = 0;
    /**
     * Set only when the path resolves; onClick reads its items by the clicked position, which
     * follows the list order.
     */
    public ResolveInfoAdapter adapter;

    @Override
    public Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
        final Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.edit);
        builder.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_edit_white_24dp, null));
        try {
            FileNode document = ((NexusUsbApplication) getActivity().getApplication()).getFileSystemManager()
                    .resolveFile(getArguments().getString("documentPath"));
            @SuppressWarnings("unchecked")
            List<ResolveInfo> resolveList = ((UsbExplorerActivity) getActivity()).fileActions.n(document);
            adapter = new ResolveInfoAdapter(resolveList);
            builder.setAdapter(adapter, this);
        } catch (FileNotFoundException ioe) {
            builder.setMessage(ioe.toString());
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final UsbExplorerActivity activity = (UsbExplorerActivity) getActivity();
        try {
            final NexusUsbApplication application =
                    ((NexusUsbApplication) getActivity().getApplication());
            // The path is resolved again at click time. An IOException, including
            // FileNotFoundException, is reported through the activity and nothing is opened.
            FileNode document = application.getFileSystemManager()
                    .resolveFile(getArguments().getString("documentPath"));
            ResolveInfo resolveInfo = (ResolveInfo) adapter.items.get(which);
            activity.editFile(document, resolveInfo);
        } catch (IOException e) {
            activity.reportError("Resolve Failed.", e);
        }
    }
}
