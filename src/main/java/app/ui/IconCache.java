/*
 * Maps media type bits to vector icons and keeps one tinted drawable per type, created on the
 * first request. Each new drawable gets the current color filter, which is a dark gray source-atop
 * tint by default. Holders asking for the same type receive the same instance.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.lanmebex.nexususb.importer.R;

public final class IconCache {

    public static final PorterDuffColorFilter tintFilter = new PorterDuffColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
    public final SparseArray drawableCache;
    public final Resources resources;
    /**
     * Applied to each newly created icon; when it is null, icons keep their own colors. Changing
     * it later does not alter drawables already cached.
     */
    public ColorFilter colorFilter;

    public IconCache(Context context) {
        drawableCache = new SparseArray();
        resources = context.getResources();
        colorFilter = tintFilter;
    }

    /**
     * An icon like look up where the type is expected to be a power of two.
     */
    public static androidx.vectordrawable.graphics.drawable.VectorDrawableCompat createIconDrawable(byte bit, Resources resources) {
        int resId;
        // Types 1, 2, 4, 8 and 16 have their own icons. Any other value, such as a combined mask
        // like 3, gets the indeterminate icon.
        switch(bit) {
            case 4:
                resId = R.drawable.ic_audiotrack_white_24dp;
                break;
            case 1:
                resId = R.drawable.ic_photo_white_24dp;
                break;
            case 16:
                resId = R.drawable.ic_folder_white_24dp;
                break;
            case 8:
                resId = R.drawable.ic_insert_drive_file_white_24dp;
                break;
            case 2:
                resId = R.drawable.ic_local_movies_white_24dp;
                break;
            default:
                resId = R.drawable.ic_indeterminate_check_box_white_24dp;
        }
        return androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(resources, resId, null);
    }

    /**
     * Returns the cached, tinted icon for this type.
     */
    public final Drawable getIcon(byte type) {
        // A miss creates the drawable once. Later calls return that same object, so a filter set
        // on it shows in every view that uses it.
        Drawable drawable = (Drawable) drawableCache.get(type);
        if (drawable == null) {
            drawable = createIconDrawable(type, resources);
            if (colorFilter != null) {
                drawable.setColorFilter(colorFilter);
            }
            drawableCache.put(type, drawable);
            if (colorFilter != null) {
                drawable.setColorFilter(colorFilter);
            }
        }
        return drawable;
    }
}
