package app.batch;

/**
 * A section row of the home and library lists: its title, icon, tint colour and item count.
 */
public class RangeEntry {
    public final int titleRes;
    public final int iconRes;
    public final int color;
    public int count;

    public RangeEntry(int titleRes, int iconRes, int color) {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.color = color;
    }
}
