package com.lorsalor.photo.libraw;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * The Java side of the native LibRaw decoder (library "androidraw"): open a camera RAW file,
 * process it (whole, half size or a crop box) and read the result as a bitmap.
 */
public class LibRaw {
    static {
        System.loadLibrary("androidraw");
    }

    /** The native decoder's handle; 0 once recycled or closed */
    public long handle = create();

    private static native long create();

    private native void destroy(long handle);

    public native int openFd(int fd);

    public native int openBuffer(byte[] buffer, int length);

    public native int dcrawProcess();

    public native int dcrawProcessForced(ByteBuffer colorCurve);

    public native int getWidth();

    public native int getHeight();

    public native void setHalfSize(boolean halfSize);

    public native void setCameraWhiteBalance(boolean cameraWhiteBalance);

    public native void setCaptureScaleMul(boolean captureScaleMul);

    public native void setOrientation(int orientation);

    public native void setCropBox(int left, int top, int width, int height);

    public native void setCancelFlag();

    public native ByteBuffer getColorCurve();

    private native boolean drawBitmap(Bitmap bitmap);

    /** The processed image, or null when drawing fails */
    public Bitmap getBitmap() {
        final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        return drawBitmap(bitmap) ? bitmap : null;
    }

    /** True once recycled or closed */
    public final boolean b() {
        return handle == 0;
    }

    public final synchronized void recycle() {
        if (handle != 0) {
            destroy(handle);
            handle = 0;
        }
    }

    public final void close() {
        recycle();
    }
}
