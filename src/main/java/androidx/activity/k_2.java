package androidx.activity;

import android.animation.ValueAnimator;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.b2_2;

import player.PlaybackEngine;
import player.PlayerControl;

import com.google.android.gms.internal.measurement.o3_2;
import com.google.android.gms.internal.measurement.s9;
import com.google.android.gms.internal.measurement.t9;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lanmebex.nexususb.importer.R;

import app.task.AppHolder;
import app.task.AppMeasurementImpl;
import app.task.DatabaseHelper;
import analytics.SessionHelper;
import analytics.BackgroundTask;
import analytics.AppMeasurementDelegate;
import analytics.AppFlags;

import bottomsheet.BottomSheetTask;

import customview.DragHelper;

import ui.photo.FastScrollerDecor;

import views.ViewAccessibility;
import views.ViewStateCache;

import media.UploadScheduler;
import media.ComponentCache;
import media.ComponentHolder;

import scroll.AutoScroller;
import scroll.ScrollHelper;
import scroll.ScrollSpline;

import tasks.CancelListener;

import java.util.HashSet;
import java.util.WeakHashMap;

import app.ui.AudioFragment;
import app.ui.CategoryListFragment;
import app.ui.DetailPagerFragment;
import app.ui.FileIndex;
import app.ui.MediaListFragment;
import app.ui.PlaybackController;
import app.ui.StorageFragment;
import app.ui.VideoPlayerView;
import app.ui.MediaIndex;

import app.batch.TypedEntry;
import entries.CategoryEntry;

// Shared Runnable: c selects which task is run against X.
public final class k_2 implements Runnable {
    /**
     * Selects which task run() performs; X must be of the type that task casts it to. 10 has no
     * case and falls to the default fade-out.
     */
    public final int c;

    public final Object X;

    public k_2(int i, Object obj) {
        this.c = i;
        this.X = obj;
    }

    /**
     * The listener is read and invoked under the forwarder's lock.
     */
    private final void a() {
        synchronized (((tasks.TaskCallbackForwarder) this.X).lock) {
            CancelListener cancelListener = (CancelListener) ((tasks.TaskCallbackForwarder) this.X).cancelListener;
            if (cancelListener != null) {
                cancelListener.onCanceled();
            }
        }
    }

    public final void run() {
        boolean z = false;
        int i = 0;
        switch (this.c) {
            case 0:
                // Only two exact framework messages are swallowed: a fragment action after state
                // was saved, and a missing host handler. Any other message is rethrown.
                try {
                    o_2.k((o_2) this.X);
                    return;
                } catch (IllegalStateException e) {
                    if (!TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                    return;
                } catch (NullPointerException e2) {
                    if (!TextUtils.equals(e2.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        throw e2;
                    }
                    return;
                }
            case 1:
                drawable.ToggleDrawable toggleDrawable = (drawable.ToggleDrawable) this.X;
                toggleDrawable.setSpinning(true);
                toggleDrawable.invalidateSelf();
                return;
            case 2:
                b2_2 stateView = (b2_2) this.X;
                stateView.e1 = null;
                stateView.drawableStateChanged();
                return;
            case 3:
                ActionMenuView actionMenuView = ((Toolbar) this.X).c_3;
                if (actionMenuView != null) {
                    androidx.appcompat.widget.m_2 menuPresenter = actionMenuView.m1;
                    if (menuPresenter != null) {
                        menuPresenter.l();
                        return;
                    }
                    return;
                }
                return;
            case 4:
                AutoScroller autoScroller = (AutoScroller) this.X;
                if (autoScroller.running) {
                    // The first pass starts the spline at the current animation time with no end
                    // time. lastTime is then non-zero, so the delta below can be computed.
                    if (autoScroller.firstRun) {
                        autoScroller.firstRun = false;
                        ScrollSpline scrollSpline = autoScroller.spline;
                        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                        scrollSpline.startTime = currentAnimationTimeMillis;
                        scrollSpline.endTime = -1;
                        scrollSpline.lastTime = currentAnimationTimeMillis;
                        scrollSpline.factor = 0.5f;
                    }
                    ScrollSpline scrollSpline2 = autoScroller.spline;
                    // z becomes true only once an end time is set and the full duration after it
                    // has passed.
                    if (!(scrollSpline2.endTime <= 0 || AnimationUtils.currentAnimationTimeMillis() <= scrollSpline2.endTime + scrollSpline2.duration)) {
                        z = true;
                    }
                    if (!z && autoScroller.canContinue()) {
                        // A single ACTION_CANCEL (3) is sent so the view drops its pending touch
                        // handling before scrolling starts.
                        if (autoScroller.needsCancel) {
                            autoScroller.needsCancel = false;
                            long uptimeMillis = SystemClock.uptimeMillis();
                            MotionEvent obtain = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                            autoScroller.view.onTouchEvent(obtain);
                            obtain.recycle();
                        }
                        if (scrollSpline2.lastTime != 0) {
                            long currentAnimationTimeMillis2 = AnimationUtils.currentAnimationTimeMillis();
                            float a = scrollSpline2.getValueAt(currentAnimationTimeMillis2);
                            // The speed factor 4a - 4a² peaks at 1 when a = 0.5. For example, 16
                            // ms elapsed, a = 0.5 and scale 2 gives a delta of 16 * 1 * 2 = 32.
                            int i2 = (int) ((((float) (currentAnimationTimeMillis2 - scrollSpline2.lastTime)) * ((a * 4.0f) + ((-4.0f * a) * a))) * scrollSpline2.scale);
                            scrollSpline2.lastTime = currentAnimationTimeMillis2;
                            ScrollHelper.scrollListBy(autoScroller.recycler, i2);
                            View view = autoScroller.view;
                            WeakHashMap weakHashMap = ViewStateCache.tags;
                            // Reposted for every animation frame until it stops or can no longer
                            // scroll.
                            ViewAccessibility.postOnAnimation(view, this);
                            return;
                        }
                        // Reached only if lastTime is still 0.
                        throw new RuntimeException("Cannot compute scroll delta before calling start()");
                    }
                    // Cleared so the task is not reposted.
                    autoScroller.running = false;
                    return;
                }
                return;
            case 5:
                ((DragHelper) this.X).setDragState(0);
                return;
            case 6:
                Object obj = null;
                // The pending value is swapped for the k sentinel under the lock. g is then called
                // outside the lock, so setters are not blocked during delivery.
                synchronized (((androidx.lifecycle.z_2) this.X).a) {
                    obj = ((androidx.lifecycle.z_2) this.X).f;
                    ((androidx.lifecycle.z_2) this.X).f = androidx.lifecycle.z_2.k;
                }
                ((androidx.lifecycle.z_2) this.X).g(obj);
                return;
            case 7:
                ComponentCache componentCache = (ComponentCache) (loader.ComponentHost) this.X;
                ComponentHolder[] componentHolderArr = componentCache.holders;
                int length = componentHolderArr.length;
                // Each holder is reset and its releasable freed, and the references are dropped.
                // The callback holder is cleared afterwards.
                while (i < length) {
                    ComponentHolder holder = componentHolderArr[i];
                    holder.reset(true);
                    drm.Releasable releasable = holder.releasable;
                    if (releasable != null) {
                        releasable.release(holder.owner);
                        holder.releasable = null;
                        holder.current = null;
                    }
                    i++;
                }
                extractor.CallbackHolder callbackHolder = componentCache.callbackHolder;
                io.Disposable disposable = (io.Disposable) callbackHolder.disposable;
                if (disposable != null) {
                    disposable.release();
                    callbackHolder.disposable = null;
                }
                callbackHolder.callback = null;
                return;
            case 8:
                ((prefs.Presenter) this.X).refresh();
                return;
            case 9:
                ViewGroup viewGroup = ((prefs.Host) this.X).container;
                viewGroup.focusableViewAvailable(viewGroup);
                return;
            case 11:
                ((prefs.Scroller) this.X).update();
                return;
            case 12:
                try {
                    ((Runnable) this.X).run();
                    return;
                } catch (Exception e3) {
                    // The exception is not rethrown, so one failing runnable cannot break the
                    // executor that runs it.
                    Log.isLoggable(logging.LogTag.tag("Executor"), 6);
                    return;
                }
            case 13:
                BackgroundTask backgroundTask = (BackgroundTask) this.X;
                com.google.android.gms.internal.measurement.u_2 delegateRef = backgroundTask.delegateRef;
                long j = backgroundTask.timestampMillis;
                ((AppMeasurementDelegate) delegateRef.Y).checkOnWorkerThread();
                DatabaseHelper databaseHelper = ((AppMeasurementImpl) ((AppMeasurementDelegate) delegateRef.Y).service).log;
                AppMeasurementImpl.checkLog(databaseHelper);
                databaseHelper.verbose.log("Application going to the background");
                SessionHelper sessionHelper = ((AppMeasurementImpl) ((AppMeasurementDelegate) delegateRef.Y).service).session;
                AppMeasurementImpl.checkSession(sessionHelper);
                sessionHelper.backgrounded.set(true);
                AppMeasurementDelegate appMeasurementDelegate = (AppMeasurementDelegate) delegateRef.Y;
                appMeasurementDelegate.checkOnWorkerThread();
                appMeasurementDelegate.inBackground = true;
                // An upload is scheduled for the elapsed time only when the config is not
                // disabled.
                if (!((AppMeasurementImpl) ((AppMeasurementDelegate) delegateRef.Y).service).config.isDisabled()) {
                    UploadScheduler uploadScheduler = ((AppMeasurementDelegate) delegateRef.Y).uploadScheduler;
                    long j2 = backgroundTask.elapsedMillis;
                    ((analytics.TimeSource) uploadScheduler.timeSource).now();
                    ((AppMeasurementDelegate) delegateRef.Y).uploadScheduler.schedule(j2, false, false);
                }
                ((t9) s9.X.c.c()).getClass();
                // With the flag on, the timestamp is only logged. Otherwise an "_ab" event is
                // logged with origin "auto".
                if (((AppMeasurementImpl) ((AppMeasurementDelegate) delegateRef.Y).service).config.isEnabled(null, AppFlags.BACKGROUND_TIMESTAMPS)) {
                    DatabaseHelper databaseHelper2 = ((AppMeasurementImpl) ((AppMeasurementDelegate) delegateRef.Y).service).log;
                    AppMeasurementImpl.checkLog(databaseHelper2);
                    databaseHelper2.debug.logValue(Long.valueOf(j), "Application backgrounded at: timestamp_millis");
                } else {
                    AppHolder appHolder = ((AppMeasurementImpl) ((AppMeasurementDelegate) delegateRef.Y).service).events;
                    AppMeasurementImpl.checkEvents(appHolder);
                    appHolder.logEvent(j, new Bundle(), "auto", "_ab");
                    return;
                }
                return;
            case 14:
                a();
                return;
            case 15:
                BottomSheetTask bottomSheetTask = (BottomSheetTask) this.X;
                // Cleared first so the next settle step can post this task again.
                bottomSheetTask.posted = false;
                DragHelper dragHelper = ((BottomSheetBehavior) bottomSheetTask.behavior).M;
                // While the drag helper is still settling, another step is taken. Once it stops, a
                // sheet still in state 2 is moved to the target state.
                if (dragHelper == null || !dragHelper.continueSettling()) {
                    BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) bottomSheetTask.behavior;
                    if (bottomSheetBehavior.L == 2) {
                        bottomSheetBehavior.C(bottomSheetTask.targetState);
                        return;
                    }
                    return;
                }
                bottomSheetTask.settle(bottomSheetTask.targetState);
                return;
            case 16:
                ((ThreadLocal) ((concurrent.ThreadHolder) this.X).threadFlag).set(Boolean.TRUE);
                return;
            case 17:
                CategoryListFragment categoryListFragment = (CategoryListFragment) this.X;
                FileIndex fileIndex = categoryListFragment.index;
                Throwable th = fileIndex.error;
                if (th != null) {
                    categoryListFragment.logError(fileIndex.location, th);
                    return;
                }
                int a2 = categoryListFragment.adapter.getItemCount();
                // Decided before the counts are updated: polling stops only when the index is
                // complete and the list has items.
                boolean z2 = categoryListFragment.index.complete && a2 > 0;
                // z is recomputed for each entry. Only entries whose count changed are redrawn.
                for (int i3 = 0; i3 < a2; i3++) {
                    CategoryEntry categoryEntry = (CategoryEntry) categoryListFragment.adapter.getItem(i3);
                    int i4 = categoryEntry.titleRes;
                    if (i4 == R.string.allAudio) {
                        z = categoryEntry.count != categoryListFragment.index.audioCount;
                        if (z) {
                            categoryEntry.count = categoryListFragment.index.audioCount;
                        }
                    } else if (i4 == R.string.albums) {
                        z = categoryEntry.count != categoryListFragment.index.albumCount;
                        if (z) {
                            categoryEntry.count = categoryListFragment.index.albumCount;
                        }
                    } else if (i4 == R.string.artists) {
                        z = categoryEntry.count != categoryListFragment.index.artistCount;
                        if (z) {
                            categoryEntry.count = categoryListFragment.index.artistCount;
                        }
                    } else {
                        // Other categories have no count to sync.
                        z = false;
                    }
                    if (z) {
                        categoryListFragment.adapter.observable.notifyItemRangeChanged(i3, 1, null);
                    }
                }
                if (z2) {
                    categoryListFragment.setLoading(false);
                    return;
                } else {
                    // Polls once a second until the index is complete and non-empty.
                    categoryListFragment.handler.postDelayed(this, 1000);
                    return;
                }
            case 18:
                AudioFragment audioFragment = (AudioFragment) this.X;
                PlaybackController playbackController = audioFragment.playback;
                MediaPlayer mediaPlayer = playbackController.player;
                // Stays at 0 if the player is missing, unprepared or in an illegal state.
                if (mediaPlayer != null && playbackController.prepared) {
                    try {
                        i = mediaPlayer.getCurrentPosition();
                    } catch (IllegalStateException e4) {
                    }
                }
                // The bar is left alone while the user drags it. Its units are seconds, so 83500
                // ms becomes 83.
                if (!audioFragment.seeking) {
                    audioFragment.seekBar.setProgress(i / 1000);
                }
                if (audioFragment.playback.isPlaying()) {
                    // Refreshes twice a second only while playback continues. The chain ends once
                    // playback stops.
                    audioFragment.handler.postDelayed(this, 500);
                    return;
                }
                return;
            case 19:
                ((DetailPagerFragment) this.X).updatePage();
                return;
            case 20:
                MediaListFragment mediaListFragment = (MediaListFragment) this.X;
                // Reads getItemCount() on every pass, so the bound follows the adapter.
                for (int i5 = 0; i5 < mediaListFragment.adapter.getItemCount(); i5++) {
                    TypedEntry typedEntry = (TypedEntry) mediaListFragment.adapter.getItem(i5);
                    MediaIndex mediaIndex = mediaListFragment.index;
                    byte b = typedEntry.typeMask;
                    int i6 = 0;
                    // A mask of 0 means all types. Otherwise the bits 1 = audio, 2 = video, 4 =
                    // image and 8 = other are summed. For example, mask 5 gives audio + image.
                    if (b == 0) {
                        i6 = mediaIndex.totalCount;
                    } else {
                        if ((b & 1) == 1) {
                            i6 = 0 + mediaIndex.audioCount;
                        }
                        if ((b & 2) == 2) {
                            i6 += mediaIndex.videoCount;
                        }
                        if ((b & 4) == 4) {
                            i6 += mediaIndex.imageCount;
                        }
                        if ((b & 8) == 8) {
                            i6 += mediaIndex.otherCount;
                        } else {
                            mediaIndex.getClass();
                        }
                    }
                    if (i6 != typedEntry.count) {
                        typedEntry.count = i6;
                        mediaListFragment.adapter.observable.notifyItemRangeChanged(i5, 1, null);
                    }
                }
                // Polls once a second until the scan completes.
                if (mediaListFragment.index.scan.complete) {
                    mediaListFragment.setLoading(false);
                    return;
                } else {
                    mediaListFragment.handler.postDelayed(this, 1000);
                    return;
                }
            case 21:
                StorageFragment storageFragment = (StorageFragment) this.X;
                HashSet hashSet = StorageFragment.BAD_STATES;
                storageFragment.refresh();
                // Repeats every second with no stop condition here.
                storageFragment.handler.postDelayed(this, 1000);
                return;
            case 22:
                VideoPlayerView videoPlayerView = (VideoPlayerView) this.X;
                PlayerControl playerControl = videoPlayerView.player;
                // With no player the chain ends and nothing is reposted.
                if (playerControl != null) {
                    PlaybackEngine playbackEngine = (PlaybackEngine) playerControl;
                    long j3 = playbackEngine.getCurrentPosition();
                    // Seek units are 500 ms, so 61000 ms becomes 122. Negative positions are
                    // skipped.
                    if (j3 >= 0) {
                        videoPlayerView.seekBar.setProgress((int) (j3 / 500));
                        videoPlayerView.positionText.setText(o3_2.s(j3));
                    }
                    // The duration is filled in only while durationText reports no editable text
                    // and the duration is known (> 0).
                    if (videoPlayerView.durationText.getEditableText() == null) {
                        long n = playbackEngine.getDuration();
                        if (n > 0) {
                            videoPlayerView.seekBar.setMax((int) (n / 500));
                            videoPlayerView.durationText.setText(o3_2.s(n));
                        }
                    }
                    int mode = VideoPlayerView.DEFAULT_MODE;
                    // Keeps refreshing every 500 ms while a player is attached.
                    videoPlayerView.positionText.postDelayed(this, 500);
                    return;
                }
                return;
            default:
                FastScrollerDecor fastScrollerDecor = (FastScrollerDecor) this.X;
                int i7 = fastScrollerDecor.animationState;
                ValueAnimator valueAnimator = fastScrollerDecor.animator;
                // State 1 cancels the running animator first. State 2 fades directly. Any other
                // state leaves it untouched.
                if (i7 != 1) {
                    if (i7 != 2) {
                        return;
                    }
                } else {
                    valueAnimator.cancel();
                }
                // Fades from the current animated value to 0 over 500 ms and marks the state as 3.
                fastScrollerDecor.animationState = 3;
                valueAnimator.setFloatValues(((Float) valueAnimator.getAnimatedValue()).floatValue(), 0.0f);
                valueAnimator.setDuration(500);
                valueAnimator.start();
                return;
        }
    }
}
