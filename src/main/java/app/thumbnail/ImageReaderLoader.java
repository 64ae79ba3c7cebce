/*
 * Captures a video thumbnail by pointing the player at an ImageReader surface sized by
 * setTargetSize. Incoming frames are dropped until 100 ms after the first one arrives. The next
 * frame is wrapped as a bitmap and used directly if it is RGBA_8888; otherwise it is drawn once
 * into an RGBA reader whose listener finishes the load. complete() then releases the player and
 * the reader.
 */
package app.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import storage.file.FileNode;

/**
 * Implements ThumbnailLoader with ExoPlayer, an ImageReader and
 * ImageFormat.PRIVATE buffers.
 */
public final class ImageReaderLoader extends ThumbnailLoader implements ImageReader.OnImageAvailableListener {

    public ImageReader imageReader;
    /**
     * Set once a conversion has started, so later frames do not start another one.
     */
    public ImageAvailableListener readerListener;

    // Frames arriving within 100 ms of the first one are skipped
    public long firstFrameDeadline = Long.MAX_VALUE;

    public ImageReaderLoader(FileNode source, Context context) {
        super(source, context, Handler.createAsync(Looper.getMainLooper()));
    }

    @Override
    public final void release() {
        player.release();
        if(imageReader != null){
            imageReader.close();
            imageReader = null;
        }
    }

    @Override
    public final void setTargetSize(int width, int height) {
        ImageReader previousReader = imageReader;
        // The new reader's surface is given to the player before the old reader is closed, so the
        // player is moved off the old surface first.
        imageReader = ImageUtils.createPrivateReader(width, height);
        Surface imageSurface = imageReader.getSurface();

        player.setVideoSurface(imageSurface);
        if(previousReader != null){
            previousReader.close();
        }

        // new Handler() binds to the calling thread's looper, so that thread must have one.
        imageReader.setOnImageAvailableListener(this, new Handler());
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        Image image = imageReader.acquireNextImage();
        if (image == null)
            return;

        // The first frame only starts the clock: at uptime 5000 the deadline becomes 5100, and
        // frames arriving before then are closed unused.
        if(firstFrameDeadline == Long.MAX_VALUE) firstFrameDeadline = SystemClock.uptimeMillis() + 100;
        else if(SystemClock.uptimeMillis() > firstFrameDeadline && readerListener == null){

            HardwareBuffer buffer = image.getHardwareBuffer();
            Bitmap bitmap = ImageUtils.wrapBuffer(buffer);
            if(buffer.getFormat() == HardwareBuffer.RGBA_8888){
                this.bitmap = bitmap;
                complete();
            }else{
                // Draw other formats into an RGBA buffer
                ImageReader rgbaReader = ImageUtils.createRgbaReader(
                        bitmap.getWidth(), bitmap.getHeight());
                readerListener = new ImageAvailableListener(this);
                rgbaReader.setOnImageAvailableListener(readerListener, handler);

                Surface s = rgbaReader.getSurface();
                Canvas rgbaCanvas = s.lockHardwareCanvas();
                rgbaCanvas.drawBitmap(bitmap, 0, 0, null);
                s.unlockCanvasAndPost(rgbaCanvas);
            }
        }
        // Every acquired image is closed, whether used or skipped; the bitmap wraps the hardware
        // buffer, not the Image.
        image.close();
    }
}
