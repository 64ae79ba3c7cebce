/*
 * Passes a tap in a list of file systems to the host activity's unmountVolume and then closes the
 * dialog that shows the list. The adapter item at the tapped position is treated as a FileSummary.
 * When the activity is not an UnmountListener, the tap does nothing and the dialog stays open.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

public final class ItemClickListener implements AdapterView.OnItemClickListener {

    public final Activity activity;
    public final ArrayAdapter itemAdapter;
    public final androidx.appcompat.app.AlertDialog dialog;

    public ItemClickListener(androidx.fragment.app.FragmentActivity activity,
                              ArrayAdapter itemAdapter, androidx.appcompat.app.AlertDialog alertDialog) {
        this.activity = activity;
        this.itemAdapter = itemAdapter;
        this.dialog = alertDialog;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (activity instanceof UnmountListener) {
            final FileSummary fileSystem =
                    (FileSummary) itemAdapter.getItem(position);
            ((UnmountListener) activity).unmountVolume(fileSystem);
            dialog.dismiss();
        }
    }
}
