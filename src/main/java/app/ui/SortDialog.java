/*
 * Shows the sort choices in a dialog and passes the chosen key and direction to the host activity.
 * The arguments carry "currentSort", a signed key, and "types", the codes to list. Each row's move
 * call reaches the activity when the activity implements the same listener, and the dialog then
 * closes.
 */
package app.ui;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.BaseBundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmebex.nexususb.importer.R;

import android.graphics.drawable.Drawable;

public class SortDialog extends androidx.fragment.app.DialogFragment implements MoveListener {
    @Override
    public final Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(activity);
        RecyclerView view = new RecyclerView(getContext(), null);
        BaseBundle args = getArguments();
        Resources resources = getResources();
        TypedValue tv = new TypedValue();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int padding;
        // The theme's dialog padding is used when it is defined; otherwise 22 dp is converted to
        // pixels, e.g. 66 px at density 3.
        if (getContext().getTheme().resolveAttribute(R.attr.dialogPreferredPadding, tv, true)) {
            padding = TypedValue.complexToDimensionPixelOffset(tv.data, metrics);
        } else {
            padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, metrics);
        }
        view.setPadding(padding, 0, padding, 0);
        view.setAdapter(new SortAdapter(args.getInt("currentSort"), this,
                args.getIntArray("types")));

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        view.setLayoutManager(layoutManager);
        dialog.setTitle(R.string.sort);

        Drawable icon = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sort_white_24dp, null);
        dialog.setIcon(icon);

        dialog.setView(view);
        // A null listener means the cancel button only dismisses the dialog.
        dialog.setNegativeButton(android.R.string.cancel, null);
        return dialog.create();
    }

    @Override
    public final void move(int index, int dir) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity instanceof MoveListener) {
            ((MoveListener) activity).move(index, dir);
        }
        // Dismisses even when the activity does not handle the choice.
        dismiss();
    }
}
