package app.media.image;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;

import app.task.Prioritized;

/**
 * A prioritized callable that yields the decoded bitmap.
 */
public interface DecodeTask extends Callable<Bitmap>, Prioritized {
}
