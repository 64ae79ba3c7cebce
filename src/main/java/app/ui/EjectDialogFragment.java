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

public class EjectDialogFragment extends androidx.fragment.app.n {

    public static final int initialFlag = 0;
    /**
     * Creates the dialog responsible for ejecting the volume
     *
     * @return the eject dialog
     */
    @Override
    public final Dialog S0() {
        // Lists the volumes passed as arguments. A tap on one is handled by ItemClickListener,
        // which gets the adapter and the dialog.
        androidx.fragment.app.v_2 activity = H0();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_eject, null);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        Bundle args = V0;
        // The arguments must carry a parcelable list under "volumes".
        List<Parcelable> volumes = args.getParcelableArrayList("volumes");
        ArrayAdapter adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, volumes);
        listView.setAdapter(adapter);
        d.m_2 builder = new d.m_2(activity);
		d.i_2 alert = (d.i_2) builder.Y;
		alert.c = android.R.drawable.ic_dialog_info;
        builder.s(R.string.unmount);
        builder.t(view);
        builder.q(android.R.string.cancel, null);
		// The dialog is built before the click listener is set, so the listener can hold the
		// dialog.
		d.n dialog = builder.i();
        listView.setOnItemClickListener(new ItemClickListener(activity, adapter, dialog));
        return dialog;
    }
}
