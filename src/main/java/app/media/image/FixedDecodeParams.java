/*
 * Decode target with fixed dimensions, independent of any view, and a constant format code.
 */
package app.media.image;

import android.content.Context;

public final class FixedDecodeParams implements DecodeParams {

    public final Context context;
    public final int width;
    public final int height;

    public FixedDecodeParams(Context context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;
    }

    @Override
    public Context getContext2() {
        return context;
    }

    @Override
    public int getWidth2() {
        return width;
    }

    @Override
    public int getHeight2() {
        return height;
    }

    @Override
    public byte getFormat() {
        // With format 1, BitmapDecoder scales along width when the height ratio is larger, and
        // otherwise along height.
        return 1;
    }
}
