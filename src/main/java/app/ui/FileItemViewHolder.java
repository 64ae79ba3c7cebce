/*
 * List row for a file with a title, a subtitle and an overflow button. The button opens a popup
 * menu that the main activity fills first, after which the playlist and file menus are inflated
 * into it. A chosen item is handed back to the activity together with a selection made of the
 * bound item and the browse fragment's file system.
 */
package app.ui;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.media.metadata.MediaFileEntry;

import com.lorsalor.widget.BitmapView;
import com.lorsalor.widget.SelectableFrameLayout;
import com.lanmebex.nexususb.importer.R;

public abstract class FileItemViewHolder extends FileViewHolder2 implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {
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
        // Only the overflow button is handled here; any other click, such as on the row itself,
        // goes to the base holder.
        if (v == menuButton) {
            final androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(v.getContext(), v);
            final android.view.MenuInflater inflater = popup.getMenuInflater();
            final android.view.Menu menu = popup.getMenu();
            final BaseBrowseFragment selectionAdapter = getSelectionAdapter();
            // The activity adds its entries to the same menu before the two menu resources below
            // are inflated into it.
            selectionAdapter.getMainActivity().populateMenu(menu, selectionAdapter);
            inflater.inflate(R.menu.menu_playlist, menu);
            inflater.inflate(R.menu.menu_file_popup, menu);
            popup.setOnMenuItemClickListener(this);
            popup.show();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public final boolean onMenuItemClick(final MenuItem menuItem) {
        final BaseBrowseFragment selectionAdapter = getSelectionAdapter();
        // The selection is built at click time from boundItem, so it names whatever item the row
        // holds when the menu item is picked.
        final FileSelection selection = new FileSelection(boundItem, selectionAdapter.getFileSystem2());
        return selectionAdapter.getMainActivity().handleMenuAction(menuItem, selection);
    }

    @Override
    public final void setSelectedState(final boolean selected, final boolean notify) {
        super.setSelectedState(selected, notify);
        // INVISIBLE rather than GONE keeps the button's space, so the row layout does not shift
        // when selection toggles.
        menuButton.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
    }

    public void bind(final MediaFileEntry file) {
        super.bind(file);
        primaryText.setText(file.getTitle());
    }

}
