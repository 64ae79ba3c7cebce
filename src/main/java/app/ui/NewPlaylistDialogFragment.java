/*
 * Builds an alert dialog for naming a new playlist. It uses the dialog_name layout, a cancel
 * button with no listener, which just closes the dialog, and an OK button handled by a
 * DialogClickListener built with this fragment and index 0.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.lanmebex.nexususb.importer.R;

public class NewPlaylistDialogFragment extends androidx.fragment.app.DialogFragment {
    
    public static final int DEFAULT_INDEX = 0;
    public EditText nameInput;
    
    @Override
    public final Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
        // Create a dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        nameInput = new EditText(getActivity());
        // Set up the dialog properties
        builder.setIcon(R.drawable.ic_library_music_white_24dp);
        builder.setTitle(R.string.newPlayList);
        builder.setNegativeButton(android.R.string.cancel, null);
        // Set up the custom view for the dialog
        View view = requireActivity().getLayoutInflater()
            .inflate(R.layout.dialog_name, null);
        builder.setView(view);
        // nameInput ends up pointing at the field inside the inflated layout, the one the user
        // actually sees.
        nameInput = (EditText) view.findViewById(R.id.name);
        builder.setPositiveButton(android.R.string.ok,
            new DialogClickListener(this, DEFAULT_INDEX));
        return builder.create();
    }
}
