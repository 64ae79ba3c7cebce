/*
 * Draws the bitmap through the content's fit matrix followed by photoView's zoom matrix, and while
 * zoomed draws the tile layer on top of it. photoView takes the touches and scrolling; setScaling
 * makes the parent stop or resume intercepting touches. setScalingDataSource, setImageDrawable,
 * clearContent and detaching from the window each release the tiles, and all but detaching also
 * reset the zoom.
 */
package com.lorsalor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import app.scaling.ScalingHost;
import app.ui.BitmapScalingSource;
import photo.PhotoDetailHost;
import ui.photo.PhotoView;

/**
 * A BitmapView that zooms (pinch, double tap) and pans its bitmap. Zoomed in, the visible part is
 * drawn again from the full image in tiles (TiledBitmapLayer).
 */
public class ScalingBitmapView extends BitmapView {
    /**
     * Holds the zoom matrix that onDraw and onMatrixChanged apply; it is reset whenever the
     * content or the view size changes.
     */
    public final PhotoView photoView;
    /** True while zoomed in: the pager must not page */
    public boolean scaling;
    /** False on pages that are not current: touches are left to the pager */
    public boolean consumeTouch = true;
    public PhotoDetailHost scalingListener;
    public ScalingHost doubleTapListener;
    public TiledBitmapLayer tiles;
    public final Matrix contentMatrix = new Matrix();
    public final RectF contentRect = new RectF();

    public ScalingBitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        photoView = new PhotoView(this);
    }

    public void setScalingListener(PhotoDetailHost listener) {
        scalingListener = listener;
    }

    public void setDoubleTapListener(ScalingHost listener) {
        doubleTapListener = listener;
    }

    public void setConsumeTouch(boolean consumeTouch) {
        this.consumeTouch = consumeTouch;
        if (!consumeTouch) {
            photoView.reset();
        }
    }

    public void setScaling(boolean scaling) {
        // Acts only on a change; disallowing interception keeps ancestors such as a pager from
        // taking over moves while zoomed, and false hands them back.
        if (this.scaling != scaling) {
            this.scaling = scaling;
            final ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(scaling);
            }
        }
    }

    /** Shows the decoded bitmap of the source; zooming in decodes tiles of the full image. */
    public void setScalingDataSource(BitmapScalingSource source) {
        // The old tile layer is released before a new one is built for the new source.
        releaseTiles();
        photoView.reset();
        final TiledBitmapLayer layer = new TiledBitmapLayer(this, source);
        // The decoded bitmap becomes the base content, turned by the tile layer's rotation so the
        // preview and the tiles line up.
        setBitmap(source.bitmap, layer.getRotation());
        // The ratio of the decoded bitmap's width to the layer's source width, relating preview
        // pixels to full-image pixels.
        layer.scaleFactor = source.bitmap.getWidth() / layer.sourceRect.width();
        // Starts as the whole view; onSizeChanged keeps it equal to the view bounds afterwards.
        layer.visibleRect.set(0, 0, getWidth(), getHeight());
        tiles = layer;
    }

    public void releaseTiles() {
        if (tiles != null) {
            tiles.release();
            tiles = null;
        }
    }

    /** The fitted image in view coordinates, before zoom */
    public RectF getContentRect() {
        // Only a BitmapContent has a fit matrix; it is refreshed here the same way its draw does,
        // so the rect is correct even before the first draw.
        if (content instanceof BitmapContent) {
            final BitmapContent bitmapContent = (BitmapContent) content;
            if (bitmapContent.needsUpdate) {
                bitmapContent.computeScaleType();
                bitmapContent.needsUpdate = false;
            }
            bitmapContent.matrix.mapRect(contentRect, bitmapContent.sourceRect);
        } else {
            contentRect.set(0, 0, getWidth(), getHeight());
        }
        return contentRect;
    }

    /** The zoom changed: redraw, and load the tiles the zoomed view needs */
    public void onMatrixChanged() {
        invalidate();
        if (tiles != null && scaling && content != null) {
            // Called for its side effect: it brings a stale fit matrix up to date before that
            // matrix is copied.
            getContentRect();
            contentMatrix.set(content.matrix);
            // postConcat applies the zoom after the fit, so contentMatrix maps bitmap coordinates
            // to screen coordinates in the same order onDraw uses.
            contentMatrix.postConcat(photoView.matrix);
            tiles.updateMatrix(contentMatrix);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        releaseTiles();
        photoView.reset();
        super.setImageDrawable(drawable);
    }

    @Override
    public void clearContent() {
        releaseTiles();
        photoView.reset();
        super.clearContent();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (tiles != null) {
            // Super has already marked the fit matrix stale; the zoom is reset because it was
            // relative to the old fit.
            tiles.visibleRect.set(0, 0, w, h);
        }
        photoView.reset();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Decoded tiles are dropped once the view leaves the window; only setScalingDataSource
        // builds a new layer.
        releaseTiles();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touches left to the pager, or nothing shown, the default handling runs so the
        // events reach the parent.
        if (!consumeTouch || content == null) {
            return super.onTouchEvent(event);
        }
        // ViewGroup clears the disallow-intercept flag at each ACTION_DOWN, so it is set again for
        // every new gesture while zoomed.
        if (scaling && event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return photoView.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        // Each draw pass lets photoView advance its ongoing motion.
        photoView.computeScroll();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (content == null) {
            super.onDraw(canvas);
            return;
        }
        // The zoom matrix applies only to the base content; restoring before the tiles keeps it
        // off them, since they get the combined matrix through updateMatrix.
        int save = canvas.save();
        canvas.concat(photoView.matrix);
        content.draw(canvas);
        canvas.restoreToCount(save);
        // At fit size only the preview bitmap is drawn; tiles appear only while zoomed.
        if (scaling && tiles != null) {
            save = canvas.save();
            tiles.draw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
