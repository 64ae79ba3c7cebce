package app.ui;

import android.graphics.drawable.Drawable;

/**
 * One row of the file info list: viewType 0 the header (thumbnail and name), 1 a line of text
 * with an icon, 2 the histogram. scale is the aspect ratio of a header picture.
 */
public final class InfoItem {
    public final int viewType;
    public final String label;
    public final Drawable drawable;
    public final float scale;

    public InfoItem(int viewType, String label, Drawable drawable, float scale) {
        this.viewType = viewType;
        this.label = label;
        this.drawable = drawable;
        this.scale = scale;
    }
}
