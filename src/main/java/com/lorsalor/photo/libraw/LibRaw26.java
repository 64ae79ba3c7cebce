/*
 * On Android 10 (API 29) and later, a native call draws the image into a new hardware buffer sized
 * getWidth by getHeight. That buffer is then wrapped as a bitmap. Older versions use the parent's
 * bitmap path, and the native library loads when the class initializes.
 */
package com.lorsalor.photo.libraw;

import graphics.HardwareBufferFactory;

import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.os.Build;

import app.thumbnail.ImageUtils;

public class LibRaw26 extends LibRaw {

    static {
        System.loadLibrary("androidraw26");
    }

    private native boolean drawHardwareBuffer(HardwareBuffer buffer);

    @Override
    public final Bitmap getBitmap() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final HardwareBuffer buffer = HardwareBufferFactory.create(getWidth(), getHeight());
            final Bitmap bitmap;
            // The buffer is closed on both branches, and a failed native draw returns null instead
            // of a bitmap.
            if (drawHardwareBuffer(buffer)) {
                bitmap = ImageUtils.wrapBuffer(buffer);
                buffer.close();
            } else {
                buffer.close();
                bitmap = null;
            }
            return bitmap;
        } else {
            return super.getBitmap();
        }
    }
}
