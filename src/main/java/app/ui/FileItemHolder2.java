/*
 * Row holder that shows an icon and one line of text, with bind branching on the view type fixed
 * at construction. Rows of types 0 and 1 hold a BitmapView in icon. The second constructor builds
 * a type 2 row for an overwrite list: it stores the fragment in that same field and sets a folder
 * image once.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import app.media.metadata.MediaEntry;
import com.lorsalor.widget.BitmapView;
import com.lanmebex.nexususb.importer.R;
import filecopy.FileRecord;
import androidx.core.content.res.ResourcesCompat;
import storage.file.VirtualFileNode;

/**
 * Binds MediaEntry for view type 0, InfoItem for 1, and FileRecord for any other type.
 */
public final class FileItemHolder2 extends BaseClickableHolder {

    /**
     * Typed as Object because it holds either the row's BitmapView or, for overwrite rows, the
     * owning fragment; only types 0 and 1 cast it.
     */
    public final Object icon;
    public final TextView primaryText;
    public final int viewType;

    public FileItemHolder2(View view, int viewType) {
        super(view);
        this.viewType = viewType;
        // Type 1 leaves the scale type unset here because bind chooses one for each item.
        if (viewType != 1) {
            BitmapView bvImage = view.findViewById(R.id.image);
            icon = bvImage;
            bvImage.setScaleType((byte) 1);
            primaryText = view.findViewById(R.id.text_primary);
            return;
        }
        icon = view.findViewById(R.id.image);
        primaryText = view.findViewById(R.id.text_primary);
    }

    public FileItemHolder2(OverwriteListFragment fragment, View view) {
        super(view);
        this.viewType = 2;
        icon = fragment;
        primaryText = view.findViewById(R.id.text_primary);
        final BitmapView bvImage = view.findViewById(R.id.image);
        bvImage.setScaleType((byte) 1);
        bvImage.setImageDrawable(ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.ic_folder_white_24dp, null));
    }

    @Override
    public final void bind(Object item) {
        switch (this.viewType) {
            case 0:
                final MediaEntry mediaEntry = (MediaEntry) item;
                // Virtual nodes get the special-folder icon, and all other entries get the plain
                // folder.
                final int iconId =
                        mediaEntry.file instanceof VirtualFileNode ? R.drawable.ic_folder_special_white_24dp :
                        R.drawable.ic_folder_white_24dp;
                BitmapView imageView = (BitmapView) this.icon;
                imageView.setImageDrawable(
                        ResourcesCompat.getDrawable(imageView.getResources(), iconId, null));
                primaryText.setText(mediaEntry.getName());
                return;
            case 1:
                final InfoItem thumbnailItem = (InfoItem) item;
                final Drawable drawable = thumbnailItem.drawable;
                // Bitmaps go through setBitmap with the item's scale and scale type 2. Other
                // drawables use scale type 1, or 0 when the item's own viewType is 2.
                if (drawable instanceof BitmapDrawable) {
                    BitmapView imageView2 = (BitmapView) this.icon;
                    imageView2.setScaleType((byte) 2);
                    final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    imageView2.setBitmap(bitmap, thumbnailItem.scale);
                } else {
                    int scaleType = 1;
                    if (thumbnailItem.viewType == 2) {
                        scaleType = 0;
                    }
                    BitmapView imageView3 = (BitmapView) this.icon;
                    imageView3.setScaleType((byte) scaleType);
                    imageView3.setImageDrawable(drawable);
                }
                primaryText.setText(thumbnailItem.label);
                return;
            default:
                // This branch shows only the file's path; the constructor already set its folder
                // icon.
                primaryText.setText(((FileRecord) item).file.getPath());
        }
    }
}
