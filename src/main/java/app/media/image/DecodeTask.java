/*
 * Marks a decode job as both a Callable and a RotationSource.
 */
package app.media.image;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;

import app.decode.RotationSource;

public interface DecodeTask extends Callable, RotationSource {
}
