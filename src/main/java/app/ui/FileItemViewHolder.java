package app.ui;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.media.metadata.MediaFileEntry;

import com.lorsalor.widget.BitmapView;
import com.lorsalor.widget.SelectableFrameLayout;
import com.lanmebex.nexususb.importer.R;

/**
 * List row with a title, secondary text and an overflow menu button. The button is hidden while
 * the row is selected.
 */
public abstract class FileItemViewHolder extends FileViewHolder2 implements androidx.appcompat.widget.v2_2 {
    public final TextView primaryText;
    public final TextView secondaryText;
    public final View menuButton;

    public FileItemViewHolder(final SelectableFrameLayout container, final BitmapView bitmapView,
                       final TintedHolder iconHolder) {
        super(container, bitmapView, iconHolder);
        primaryText = container.findViewById(R.id.text_primary);
        secondaryText = container.findViewById(R.id.text_secondary);
        menuButton = container.findViewById(R.id.button_menu);
        menuButton.setOnClickListener(this);
    }

    @Override
    public final void onClick(final View v) {
        if (v == menuButton) {
            final w5.b_2 popup = new w5.b_2(v.getContext(), v);
            final h.l_2 inflater = new h.l_2((Context) popup.a);
            final i.o_2 menu = (i.o_2) popup.b;
            final BaseBrowseFragment selectionAdapter = getSelectionAdapter();
            selectionAdapter.getMainActivity().populateMenu(menu, selectionAdapter);
            inflater.inflate(R.menu.menu_playlist, menu);
            inflater.inflate(R.menu.menu_file_popup, menu);
            popup.e = this;
            final i.a0_2 mPopup = (i.a0_2) popup.d;
            // Shown when already showing, or when it has an anchor to show at
            boolean shown;
            if (!mPopup.b()) {
                shown = false;
                if (mPopup.f != null) {
                    mPopup.d(0, 0, false, false);
                    shown = true;
                }
            } else {
                shown = true;
            }
            if (!shown) {
                // Reached only if the popup was neither already showing nor able to find an
                // anchor.
                throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public final boolean onMenuItemClick(final MenuItem menuItem) {
        final BaseBrowseFragment selectionAdapter = getSelectionAdapter();
        // The selection is built from the item bound at click time, not at bind time.
        final FileSelection selection = new FileSelection(boundItem, selectionAdapter.getFileSystem2());
        return selectionAdapter.getMainActivity().handleMenuAction(menuItem, selection);
    }

    @Override
    public final void setSelectedState(final boolean selected, final boolean notify) {
        super.setSelectedState(selected, notify);
        // INVISIBLE keeps the button's space, so the row does not reflow while it is selected.
        menuButton.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
    }

    public void bindFile(final MediaFileEntry file) {
        super.bind(file);
        primaryText.setText(file.getTitle());
    }

}
