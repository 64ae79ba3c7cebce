/*
 * Builds an alert dialog that lists the volumes passed in the "volumes" argument. It has a cancel
 * button and an item click handler that receives the activity, the adapter and the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanmebex.nexususb.importer.R;

import java.util.List;

public class EjectDialogFragment extends androidx.fragment.app.DialogFragment {

    public static final int initialFlag = 0;
    /**
     * Creates the dialog responsible for ejecting the volume
     *
     * @return the eject dialog
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.fragment.app.FragmentActivity activity = requireActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_eject, null);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        Bundle args = getArguments();
        // The arguments must hold the "volumes" list. The simple list item layout shows each entry
        // through its toString.
        List<Parcelable> volumes = args.getParcelableArrayList("volumes");
        ArrayAdapter adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, volumes);
        listView.setAdapter(adapter);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
		builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.unmount);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);
		androidx.appcompat.app.AlertDialog dialog = builder.create();
        // The click listener is attached after create so that it can be given the dialog it
        // belongs to.
        listView.setOnItemClickListener(new ItemClickListener(activity, adapter, dialog));
        return dialog;
    }
}
