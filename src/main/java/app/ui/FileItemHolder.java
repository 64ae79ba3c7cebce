/*
 * Binds a file or folder row in a list, with its name, size, date, a thumbnail with optional
 * rounded corners and a per-item popup menu. The constructor caches a DateFormat on the shared
 * MainActivity, so every holder uses the same format. Clicks on the menu button build a popup from
 * the activity's menu items plus this file's own menus, then route the chosen item back to the
 * activity with a model for the bound position. When the row is selected its menu button is
 * hidden.
 */
package app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.batch.MediaSource;
import app.media.metadata.MediaEntry;
import app.util2.AppUtils;

import com.google.android.gms.internal.measurement.u_2;
import com.lorsalor.explorer.UsbExplorerActivity;
import com.lorsalor.fs.IFileSystem;
import com.lorsalor.widget.BitmapContent;
import com.lorsalor.widget.BitmapView;
import com.lorsalor.widget.SelectableFrameLayout;
import com.lanmebex.nexususb.importer.R;
import media.metadata.FileTypeDetector;
import ui.photo.RoundedBitmapDrawable;

import java.text.DateFormat;
import java.util.Date;

public final class FileItemHolder extends FileViewHolder2 implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener
{
    /**
     * Read from resources once per holder; a value of 0 makes showBitmap use the plain bitmap path
     * instead of a rounded drawable.
     */
    public final float cornerRadius;
    public final TextView detailText;
    public final View     menuButton;
    public final TextView nameText;
    /**
     * Shared with every other holder through MainActivity.dateFormat, which the first holder to be
     * constructed fills in.
     */
    public final DateFormat dateFormat;
    public final TextView dateText;

    public FileItemHolder( SelectableFrameLayout islandView, TintedHolder holder )
    {
        super( islandView, (BitmapView)islandView.findViewById( R.id.image ), holder );
        this.nameText = (TextView)islandView.findViewById( R.id.text_primary );
        this.detailText = (TextView)islandView.findViewById( R.id.text_secondary );
        this.dateText = (TextView) islandView.findViewById(R.id.text_tertiary);
        this.menuButton = islandView.findViewById( R.id.button_menu );
        this.menuButton.setOnClickListener( this );
        MainActivity mainActivity = holder.host.getMainActivity();
        DateFormat format = mainActivity.dateFormat;
        // Only the first holder builds the format; later holders find it already cached on the
        // activity and reuse it.
        if( format == null )
        {
            Configuration configuration = mainActivity.getResources().getConfiguration();
            // Either dimension reaching 888dp counts as large. A 600x960dp screen gets MEDIUM, and
            // a 400x800dp screen gets SHORT.
            int v = ( (configuration.screenWidthDp >= 888) || (configuration.screenHeightDp >= 888) ) ? 1 : 0;
            // Large screens get the longer date style
            int style = v != 0 ? DateFormat.MEDIUM : DateFormat.SHORT;
            mainActivity.dateFormat =
                    DateFormat.getDateTimeInstance(style, style);
        }
        this.dateFormat = mainActivity.dateFormat;
        this.cornerRadius = this.bitmapView.getResources().getDimension( R.dimen.list_view_corner_radius );
    }

    @Override
    public final void bind(Object arg1) {
        this.bind(((MediaEntry)arg1));
    }

    @Override
    public final void bind(MediaEntry mediaEntry) {
        super.bind(mediaEntry);
        int gravity = Gravity.CENTER_VERTICAL;
        int visibility;
        // Type 16 entries show only their name, centred vertically. Other entries show size and
        // date, and their name is pinned to the top start.
        if(mediaEntry.getType() == 16) {
            visibility = View.GONE;
        }
        else {
            this.detailText.setText(AppUtils.formatFileSize(mediaEntry.file.getLength()));
            Date date = new Date(mediaEntry.getTimestamp());
            this.dateText.setText(this.dateFormat.format(date));
            gravity = Gravity.TOP | Gravity.START;
            visibility = View.VISIBLE;
        }
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) this.nameText.getLayoutParams();
        // Layout params are rewritten only when the gravity actually changes, so rebinding the
        // same kind of row does not trigger an extra layout pass.
        if(layoutParams.gravity != gravity) {
            layoutParams.gravity = gravity;
            this.nameText.setLayoutParams(layoutParams);
        }
        if(this.detailText.getVisibility() != visibility) {
            this.detailText.setVisibility(visibility);
        }
        if(this.dateText.getVisibility() != visibility) {
            this.dateText.setVisibility(visibility);
        }

        this.nameText.setText(mediaEntry.getName());
    }

    @Override
    public final void showBitmap( Bitmap bitmap, int rotation )
    {
        float current = (float) rotation;
        BitmapView bitmapView = this.bitmapView;
        // Existing content is cleared first, so a bitmap with zero width leaves the view empty
        // rather than showing the previous row's image.
        bitmapView.clearContent();
        if( bitmap.getWidth() > 0 )
        {
            float corners = this.cornerRadius;
            if( corners == 0.0F )
            {
                bitmapView.setBitmap( bitmap, current );
                return;
            }
            RoundedBitmapDrawable drawable =
                new RoundedBitmapDrawable( bitmapView, bitmap, current, corners );
            bitmapView.content = drawable;
            // A relayout is requested only for scale type 3 with BitmapContent content; in every
            // other case the new drawable is assigned without one.
            if( bitmapView.scaleType != 3 ||
                !( drawable instanceof BitmapContent ) )
            {
                return;
            }
            bitmapView.requestLayout();
        }
    }

    @Override
    public final void onClick(View anchor)
    {
        // Only the menu button opens the popup; taps anywhere else on the row fall through to the
        // superclass click handling.
        if( anchor == this.menuButton)
        {
            androidx.appcompat.widget.PopupMenu popupMenu = new androidx.appcompat.widget.PopupMenu( anchor.getContext(), anchor );
            android.view.MenuInflater menuInflater = popupMenu.getMenuInflater();
            android.view.Menu menu = popupMenu.getMenu();
            BaseBrowseFragment fragment = getSelectionAdapter();
            MainActivity mainActivity = fragment.getMainActivity();
            mainActivity.populateMenu(menu, fragment);
            MediaEntry mediaEntry = (MediaEntry) fragment.adapter.getItem(getBindingAdapterPosition());
            // For a .zip name the Extract All item is made visible, but only if the activity's
            // populateMenu call added it to the menu.
            boolean isZip = ".zip".equals(FileTypeDetector.getExtension(mediaEntry.getName()));
            if( isZip )
            {
                MenuItem item = menu.findItem( R.id.menuExtractAll );
                if( item != null )
                {
                    item.setVisible( true );
                }
            }
            // File popup items are inflated after the activity's items. Rename is added only when
            // the fragment's file system is not read-only.
            menuInflater.inflate(R.menu.menu_file_popup, menu);
            IFileSystem system = fragment.getFileSystem2();
            if(!system.isReadOnly())
            {
                    menuInflater.inflate(R.menu.menu_rename, menu);
                }
            u_2 fileActions = ((UsbExplorerActivity)mainActivity).fileActions;
            // The Edit item is shown only when fileActions exists and returns a non-empty result
            // for this file.
            if( fileActions != null && !fileActions.n(mediaEntry.file).isEmpty())
            {
                    MenuItem item = menu.findItem(R.id.menuEdit);
                    item.setVisible(true);
                }
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();
            return;
        }
        super.onClick( anchor );
    }

    @Override
    public final boolean onMenuItemClick( MenuItem menuItem )
    {
        BaseBrowseFragment fragment = getSelectionAdapter();
        int position = getBindingAdapterPosition();
        // A position of -1 means the holder is no longer bound to an adapter item; the click is
        // still reported as handled, but no action runs.
        if( position == -1 )
        {
            return true;
        }
        MediaSource transferTask = fragment.createItemModel(position);
        if( position != -1 )
        {
            fragment.getMainActivity().handleMenuAction( menuItem, transferTask );
        }
        return true;
    }

    @Override
    public final void setSelectedState( boolean selected, boolean animate )
    {
        super.setSelectedState( selected, animate );
        int visibility;
        if( selected )
        {
            // INVISIBLE rather than GONE keeps the button's space, so the row layout does not
            // shift when selection toggles.
            visibility = View.INVISIBLE;
        }
        else
        {
            visibility = View.VISIBLE;
        }
        this.menuButton.setVisibility( visibility );
    }
}
