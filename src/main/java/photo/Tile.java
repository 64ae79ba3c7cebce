package photo;

import android.graphics.Bitmap;

/**
 * One decoded tile of a TiledBitmapLayer: its top-left corner in source pixels and its bitmap.
 */
public final class Tile {
    public final int x;
    public final int y;
    public Bitmap bitmap;

    public Tile(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
