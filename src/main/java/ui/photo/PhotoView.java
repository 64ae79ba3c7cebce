/*
 * Turns touch gestures on a ScalingBitmapView into one zoom-and-pan matrix. onTouchEvent feeds
 * both detectors, whose callbacks scale, translate or animate matrix and then call changed().
 * changed() clamps the matrix with limit() and tells the view. A fling keeps going only while the
 * view's computeScroll calls computeScroll here, with each step adding the scroller's movement.
 * onScale keeps scale between 1 and MAX_SCALE.
 */
package ui.photo;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.lorsalor.widget.ScalingBitmapView;

/**
 * The zoom of a ScalingBitmapView: pinch, drag, fling and double tap change a matrix that is
 * applied over the fitted image. Scale 1 is the fitted image.
 */
public final class PhotoView extends GestureDetector.SimpleOnGestureListener
        implements ScaleGestureDetector.OnScaleGestureListener {
    public static final float MAX_SCALE = 8f;
    public static final float DOUBLE_TAP_SCALE = 2.5f;

    public final ScalingBitmapView view;
    /** Zoom and pan in view coordinates, applied after the fit matrix */
    public final Matrix matrix = new Matrix();
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;
    public final ImageScroller scroller;
    public final MatrixAnimator animator;
    public final RectF bounds = new RectF();
    public float scale = 1f;
    /**
     * Holds the scroller position at the previous fling step; a fling starts from 0, 0, so these
     * are reset with it.
     */
    public int lastX, lastY;

    public PhotoView(ScalingBitmapView view) {
        this.view = view;
        scaleDetector = new ScaleGestureDetector(view.getContext(), this);
        gestureDetector = new GestureDetector(view.getContext(), this);
        scroller = new ImageScroller(this, view.getContext());
        animator = new MatrixAnimator(this);
    }

    public void setScale(float scale) {
        this.scale = scale;
        // Anything within 1% of 1 counts as the fitted image, the same test that onTouchEvent,
        // onScroll, onFling and onDoubleTap use.
        view.setScaling(scale > 1.01f);
    }

    /** Back to the fitted image */
    public void reset() {
        scroller.forceFinished(true);
        matrix.reset();
        setScale(1f);
        view.invalidate();
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        handled |= gestureDetector.onTouchEvent(event);
        // While zoomed, the event is claimed even when no detector took it.
        return handled || scale > 1.01f;
    }

    /** Keeps the zoomed image over the view: centred where it is smaller, without gaps where larger */
    public void limit() {
        bounds.set(view.getContentRect());
        // Mapping the content rect through matrix gives where the zoomed image now lies in the
        // view.
        matrix.mapRect(bounds);
        float dx = 0, dy = 0;
        final int w = view.getWidth(), h = view.getHeight();
        if (bounds.width() <= w) {
            // When the image is narrower than the view, it is centred: w 1000, width 600 and left
            // 300 give dx -100, placing it at 200 to 800. When it is wider, a gap at the left or
            // right edge is closed, e.g. left 50 gives dx -50.
            dx = (w - bounds.width()) / 2 - bounds.left;
        } else if (bounds.left > 0) {
            dx = -bounds.left;
        } else if (bounds.right < w) {
            dx = w - bounds.right;
        }
        if (bounds.height() <= h) {
            dy = (h - bounds.height()) / 2 - bounds.top;
        } else if (bounds.top > 0) {
            dy = -bounds.top;
        } else if (bounds.bottom < h) {
            dy = h - bounds.bottom;
        }
        matrix.postTranslate(dx, dy);
    }

    public void changed() {
        limit();
        // The view is told after limit, so it only sees the clamped matrix.
        view.onMatrixChanged();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Clamps the zoom: scale 7 with a factor of 1.5 gives 10.5, cut to 8. The matrix is then
        // scaled by 8/7 so its zoom matches.
        final float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
        final float factor = newScale / scale;
        // Scaling about the focus point keeps the spot between the fingers still.
        matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        setScale(newScale);
        changed();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // A running fling is stopped so it does not keep moving the image during the pinch.
        scroller.forceFinished(true);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (scale <= 1.01f) {
            return false;
        }
        // The detector's distance is the old position minus the new one, so it is negated to move
        // the image with the finger.
        matrix.postTranslate(-distanceX, -distanceY);
        changed();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (scale <= 1.01f) {
            return false;
        }
        lastX = 0;
        lastY = 0;
        // Sets wide bounds so the scroller barely limits the fling, e.g. 1080 by 1920 gives plus
        // or minus 15360; limit() does the real clamping at each step.
        scroller.minScrollValue = -Math.max(view.getWidth(), view.getHeight()) * (int) MAX_SCALE;
        scroller.maxScrollValue = -scroller.minScrollValue;
        scroller.fling(0, 0, (int) velocityX, (int) velocityY, scroller.minScrollValue,
                scroller.maxScrollValue, scroller.minScrollValue, scroller.maxScrollValue);
        view.postInvalidateOnAnimation();
        return true;
    }

    /** Called from computeScroll: moves by the fling's step */
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            final int x = scroller.getCurrX(), y = scroller.getCurrY();
            // Only the movement since the last step is applied, because the scroller reports
            // positions from the fling's 0, 0 origin.
            matrix.postTranslate(x - lastX, y - lastY);
            lastX = x;
            lastY = y;
            changed();
            view.postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        final Matrix end = new Matrix();
        float endScale = 1f;
        // When zoomed in, this animates back to the identity matrix, which is the fitted image;
        // otherwise it zooms to 2.5 around the tapped point.
        if (scale <= 1.01f) {
            endScale = DOUBLE_TAP_SCALE;
            end.setScale(endScale, endScale, e.getX(), e.getY());
        }
        final Matrix start = new Matrix(matrix);
        animator.setMatrices(start, end);
        // MatrixAnimator steps from the end values back by (1 - fraction): run from 1 to 0.
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0f);
        valueAnimator.addUpdateListener(animator);
        // Listeners run in the order added, so this copies start into matrix after the animator
        // has handled the same frame.
        valueAnimator.addUpdateListener(a -> {
            matrix.set(start);
            changed();
        });
        valueAnimator.setDuration(200);
        valueAnimator.start();
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return view.performClick();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Stops a fling at the first touch; returning true lets the detector go on to report
        // scrolls, flings and taps.
        scroller.forceFinished(true);
        return true;
    }
}
