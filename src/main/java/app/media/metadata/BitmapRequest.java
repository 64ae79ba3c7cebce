package app.media.metadata;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;

import app.media.image.DecodeParams;
import app.media.image.FixedDecodeParams;

/**
 * A request to create a Bitmap
 */
public final class BitmapRequest {
  public final DecodeParams source;
  public final int rotation;
  public final Object cacheName;
  public Bitmap.Config config;

  public boolean released = false;

  /**
   * Used for requesting a Bitmap when the decode parameters are known
   * @param params Parameters with the image source and desired size
   * @param rotation Degrees to rotate the image
   * @param cacheName Key to optionally cache the result
   */
  public BitmapRequest(DecodeParams params, int rotation, Object cacheName) {
    this.source = params;
    this.rotation = rotation;
    this.cacheName = cacheName;
    config = defaultConfig(params.getContext2());
  }

  /**
   * Used to request a Bitmap with a specific size in mind
   * @param context Context to access resources
   * @param width Width to request. Must be >= 0
   * @param height Height to request. Must be >= 0
   * @param rotation Degrees to rotate the image
   * @param cacheName Key to optionally cache the result
   */
  public BitmapRequest(Context context, int width, int height, int rotation,
                       Object cacheName) {
    this(new FixedDecodeParams(context, width, height), rotation, cacheName);
    if (width < 0 || height < 0) {
      throw new RuntimeException("Width and height must be > 0 " + width + " x " + height);
    }
  }

  public static Bitmap.Config defaultConfig(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return Bitmap.Config.HARDWARE;
    }
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getBoolean("photoHighQuality", false)
            ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
  }

  @Override
  public final String toString() {
    return "BitmapRequest{" +
        "mRotation=" + rotation +
        ", cacheName=" + cacheName +
        '}';
  }
}
