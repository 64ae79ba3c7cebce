package app.ui;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.BaseBundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmebex.nexususb.importer.R;

import dialog.DialogBuilder;
import dialog.DialogParams;
import graphics.PlaceholderDrawable;

/**
 * Shows the sort types from the "types" argument, with "currentSort" marked, and passes a chosen
 * move on to the activity.
 */
public class SortDialog extends androidx.fragment.app.n implements MoveListener {
    @Override
    public final Dialog S0() {
        androidx.fragment.app.v_2 activity = Y();
        DialogBuilder dialog = new DialogBuilder(activity);
        RecyclerView view = new RecyclerView(a0(), null);
        BaseBundle args = V0;
        Resources resources = f0();
        TypedValue tv = new TypedValue();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int padding;
        // Rows line up with the theme's preferred dialog padding when the theme defines it.
        if (a0().getTheme().resolveAttribute(R.attr.dialogPreferredPadding, tv, true)) {
            padding = TypedValue.complexToDimensionPixelOffset(tv.data, metrics);
        } else {
            padding = TypedValue.complexToDimensionPixelOffset(22, metrics);
        }
        view.setPadding(padding, 0, padding, 0);
        view.setAdapter(new SortAdapter(args.getInt("currentSort"), this,
                args.getIntArray("types")));

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        view.setLayoutManager(layoutManager);
        dialog.setTitle(R.string.sort);

        PlaceholderDrawable icon = PlaceholderDrawable.create(f0(), R.drawable.ic_sort_white_24dp, null);
        ((DialogParams) dialog.params).icon = icon;

        dialog.setView(view);
        // Cancel has no listener; choices are made through the row buttons.
        dialog.setNegativeButton(android.R.string.cancel, null);
        return dialog.create();
    }

    @Override
    public final void move(int index, int dir) {
        androidx.fragment.app.v_2 activity = Y();
        // The move is forwarded only if the activity implements MoveListener.
        if (activity instanceof MoveListener) {
            ((MoveListener) activity).move(index, dir);
        }
        R0(false, false);
    }
}
