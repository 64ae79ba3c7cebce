package app.ui;

import android.graphics.ImageDecoder;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Uses
 * {@link android.graphics.ImageDecoder#decodeDrawable(ImageDecoder.Source)}
 * to decode a drawable. Creates a new drawable every time
 */
public final class DrawableDecoder implements Callable {

    public final ImageDecoder.Source source;
    public Drawable drawable;

    public DrawableDecoder(ImageDecoder.Source source) {
        this.source = source;
    }

    @Override
    public final Object call() throws IOException {
        // The drawable is kept in the field rather than returned; call() always returns null.
        drawable = ImageDecoder.decodeDrawable(source);
        return null;
    }
}
