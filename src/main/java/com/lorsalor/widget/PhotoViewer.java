/*
 * Shows photos in a view whose touch handling is split between two parts: a GestureDetector, built
 * by reflection from the static listenerClass when the view is created, and onTouchEvent's own
 * pinch and release handling. scale and translation hold the current zoom and pan, and a release
 * either snaps back through resetView or moves on through scrollTo. A small PictureCache is
 * emptied on size and visibility changes. A pending Transition keeps onDraw invalidating until it
 * reports done.
 */
package com.lorsalor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import app.core.photo.ImageMediator;
import app.core.photo.PhotoDisplay;
import app.core.photo.Picture;
import app.core.photo.preview.Preview;

import java.lang.reflect.Constructor;

public class PhotoViewer extends View implements PhotoDisplay {
    /**
     * This field is static and read only by listenerLoader, so a new value affects only viewers
     * constructed afterwards.
     */
    public static Class<? extends GestureDetector.OnGestureListener> listenerClass = GestureHandler.class;

    public final PictureCache bitmapCache = new PictureCache(5);
    public GestureDetector gestureDetector;
    public OverlayListener overlayListener;
    public Transition transition;
    public PhotoListener listener;

    public final boolean gestureOverlayEnabled;
    public final ViewConfiguration viewConfig;
    public final float[] translation = new float[2];
    public final int overlayOffset;
    public final int touchSlop;
    public final int[] viewLocation = new int[2];
    public final int[] windowLocation = new int[2];

    public float scale = 1f; // Current scale factor
    /**
     * NaN marks that no pinch midpoint is recorded; setInitialValues fills midX and midY, and a
     * pointer-up clears them again.
     */
    public float midX = Float.NaN;
    public float midY;
    public int overlayTopMin;
    public long lastTapTime;

    public final Toast toast;

    // Creates the gesture listener from listenerClass by reflection
    public Runnable listenerLoader = new Runnable() {
        @Override
        public void run() {
            try {
                // getConstructors returns only public constructors, in no guaranteed order, and
                // the first one that takes nothing or takes just a PhotoViewer is used. An inner
                // class such as GestureHandler matches the second case, because its constructor
                // receives the enclosing viewer.
                Constructor[] constructors = listenerClass.getConstructors();
                GestureDetector.OnGestureListener gestureListener = null;
                for (Constructor constructor : constructors) {
                    Class[] parameterTypes = constructor.getParameterTypes();
                    if (parameterTypes.length == 0) {
                        gestureListener = listenerClass.newInstance();
                        break;
                    }
                    if (parameterTypes.length == 1 && parameterTypes[0] == PhotoViewer.class) {
                        gestureListener = (GestureDetector.OnGestureListener) constructor.newInstance(PhotoViewer.this);
                        break;
                    }
                }
                setOnGestureListener(gestureListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public interface PhotoListener {
    }

    public PhotoViewer(Context context) {
        this(context, null, 0);
    }

    public PhotoViewer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    @SuppressLint("ShowToast")
    public PhotoViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        viewConfig = ViewConfiguration.get(context);
        // The doubled system slop (for example 24 px becomes 48 px) is the pan distance a release
        // needs in order to scroll instead of snapping back.
        touchSlop = viewConfig.getScaledTouchSlop() * 2;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        setDrawingCacheEnabled(false);
        // This is the negative of a quarter of the screen density in pixels; for example, 480 dpi
        // gives -120.
        overlayOffset = (-context.getResources().getDisplayMetrics().densityDpi) / 4;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent preference reads as 3, so the overlay is on by default; any value above zero
        // enables it.
        gestureOverlayEnabled = pref.getInt("gestureOverlayInt", 3) > 0;

        // This call must follow the gestureOverlayEnabled assignment, because setOnGestureListener
        // reads that flag to decide whether to keep the listener as overlayListener.
        listenerLoader.run();

        toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
    }

    public void setScale(float newScale) {
        if (newScale == scale) {
            return;
        }
        throw null;
    }

    public float getFullScreenScale() {
        throw null;
    }

    public float getScale() {
        return scale;
    }

    public void setOnGestureListener(GestureDetector.OnGestureListener listener) {
        // A null Handler makes the detector use the calling thread's Looper, so this must run on a
        // thread that has one, such as the UI thread.
        gestureDetector = new GestureDetector(getContext(), listener, null, false);
        if (gestureOverlayEnabled && listener instanceof OverlayListener) {
            overlayListener = (OverlayListener) listener;
        }
    }

    public void setOverlayTopMin(int overlayTopMin) {
        this.overlayTopMin = overlayTopMin;
    }

    public void setImageMediator(ImageMediator mediator) {
        throw null;
    }

    public void setListener(PhotoListener listener) {

    }

    public void setMediaMetadata(boolean metaDataEnabled) {
        throw null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (transition != null) {
            // While a transition runs, each draw requests the next frame; once it is done, it is
            // stopped and dropped so the redraws stop.
            if (transition.isDone()) {
                transition.stop();
                transition = null;
            } else {
                invalidate();
            }
        }
        super.onDraw(canvas);
        throw null;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every size change empties the cache, including the first one when the view is laid out.
        bitmapCache.clear();
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (getParent() != null) {
            if (visibility == View.VISIBLE) {
                int width = getMeasuredWidth();
            }

            if (visibility == View.VISIBLE) {
                int height = getMeasuredHeight();
            }
            // Any visibility change while the view has a parent empties the cache, whether the
            // view becomes visible or not.
            bitmapCache.clear();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_POINTER_UP) {
            // The midpoint is cleared before the detector sees the event, so a later pinch never
            // reuses a stale midpoint.
            midX = Float.NaN;
        }
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                throw null;
            case MotionEvent.ACTION_UP:
                // A zoomed-out view snaps back without animation. An unzoomed view scrolls when
                // the horizontal pan exceeds touchSlop (for example -60 with a slop of 48) and
                // otherwise animates back (for example 30). A zoomed-in view keeps its position.
                if (scale < 1f) {
                    resetView(false);
                } else if (scale == 1f) {
                    if (Math.abs(translation[0]) > touchSlop) {
                        scrollTo((int) translation[0]);
                    } else {
                        resetView(true);
                    }
                }
                break;
        }
        return true;
    }

    private void setInitialValues(MotionEvent event) {
        // Reads pointers 0 and 1, so the event must carry at least two pointers.
        midX = (event.getX(0) + event.getX(1)) / 2f;
        midY = (event.getY(0) + event.getY(1)) / 2f;
    }

    public void resetView(boolean isAnimationAllowed) {
        if (scale == 1f && translation[0] == 0f && translation[1] == 0f) {
            return;
        }
        throw null;
    }

    public void scrollTo(int x) {
        throw null;
    }

    public interface Transition {
        boolean isDone();
        boolean stop();
    }

    public interface OverlayListener {
    }

    public static class PictureCache {
        public final Picture[] pictures;
        public final Preview[] previews;
        public int size;

        /**
         * The parameter shadows the field, so size starts at 0 and only the array lengths take the
         * capacity.
         */
        public PictureCache(int size) {
            pictures = new Picture[size];
            previews = new Preview[size];
        }

        public final synchronized void clear() {
            for (int i = 0; i < size; i++) {
                pictures[i] = null;
                previews[i] = null;
            }
            size = 0;
        }
    }

    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        public PhotoViewer viewer = PhotoViewer.this;

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            long eventTime = e.getEventTime();
            // This callback fires for each event of a double tap, and the 500 ms window lets only
            // the first one trigger a reset. For example, events at 1000, 1010 and 1080 ms with
            // lastTapTime 0 reset once, at 1000.
            if (eventTime > viewer.lastTapTime + 500) {
                viewer.resetView(false);
                final PhotoListener listener = viewer.listener;
            }
            viewer.lastTapTime = e.getEventTime();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            final PhotoListener listener = viewer.listener;
            return false;
        }
    }
}
