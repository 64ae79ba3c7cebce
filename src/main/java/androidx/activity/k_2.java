/*
 * A single Runnable whose integer c picks one of several UI tasks to run against X, which each
 * case casts to the type it expects. Most cases are polling loops: they refresh adapter counts, a
 * storage view or a playback seek bar, then post this same object again on a handler or view until
 * an end condition holds. The conditions are an index error or a finished non-empty index, a
 * completed scan, stopped playback, or a null player. The default case fades a fast scroller's
 * animator down to zero.
 */
package androidx.activity;

import android.animation.ValueAnimator;
import android.media.MediaPlayer;

import com.google.android.gms.internal.measurement.o3_2;
import com.lanmebex.nexususb.importer.R;

import ui.photo.FastScrollerDecor;

import java.util.HashSet;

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
import app.batch.RangeEntry;

// Shared Runnable: c selects which task is run against X.
public final class k_2 implements Runnable {
    /**
     * Selects the task: 17 to 22 each have a case, and any other value runs the fast scroller
     * fade.
     */
    public final int c;

    /**
     * The target object; its runtime type must match the case chosen by c, or the cast throws
     * ClassCastException.
     */
    public final Object X;

    public k_2(int i, Object obj) {
        this.c = i;
        this.X = obj;
    }

    public final void run() {
        // z records whether the current row's count changed, and i holds the case 18 playback
        // position in milliseconds, staying 0 when it cannot be read.
        boolean z = false;
        int i = 0;
        switch (this.c) {
            case 17:
                CategoryListFragment categoryListFragment = (CategoryListFragment) this.X;
                FileIndex fileIndex = categoryListFragment.loadObserver;
                Throwable th = fileIndex.error;
                // A recorded error is logged and the method returns without posting again, which
                // ends the polling loop.
                if (th != null) {
                    categoryListFragment.logError(fileIndex.errorMessage, th);
                    return;
                }
                int a2 = categoryListFragment.adapter.getItemCount();
                // This is computed before the loop: a finished index ends polling only when the
                // list has at least one row, so an empty list keeps polling.
                boolean z2 = fileIndex.finished && a2 > 0;
                for (int i3 = 0; i3 < a2; i3++) {
                    RangeEntry categoryEntry = (RangeEntry) categoryListFragment.adapter.getItem(i3);
                    int i4 = categoryEntry.titleRes;
                    // Rows are matched by their title resource, so only these three rows get
                    // counts and every other row is left unchanged.
                    if (i4 == R.string.allAudio) {
                        z = categoryEntry.count != fileIndex.totalCount;
                        if (z) {
                            categoryEntry.count = fileIndex.totalCount;
                        }
                    } else if (i4 == R.string.albums) {
                        z = categoryEntry.count != fileIndex.uniqueTypeCount;
                        if (z) {
                            categoryEntry.count = fileIndex.uniqueTypeCount;
                        }
                    } else if (i4 == R.string.artists) {
                        z = categoryEntry.count != fileIndex.uniqueNameCount;
                        if (z) {
                            categoryEntry.count = fileIndex.uniqueNameCount;
                        }
                    } else {
                        z = false;
                    }
                    // Only the changed row is notified, so the adapter rebinds just that position.
                    if (z) {
                        categoryListFragment.adapter.notifyItemRangeChanged(i3, 1, null);
                    }
                }
                // Once finished, loading is cleared and polling stops; otherwise this runnable
                // runs again in 1000 ms.
                if (z2) {
                    categoryListFragment.setLoading(false);
                    return;
                } else {
                    categoryListFragment.handler.postDelayed(this, 1000);
                    return;
                }
            case 18:
                AudioFragment audioFragment = (AudioFragment) this.X;
                PlaybackController playbackController = audioFragment.player;
                MediaPlayer mediaPlayer = playbackController.mediaPlayer;
                // getCurrentPosition can throw IllegalStateException in some player states, so it
                // is read only when prepared, and a failure leaves i at 0.
                if (mediaPlayer != null && playbackController.prepared) {
                    try {
                        i = mediaPlayer.getCurrentPosition();
                    } catch (IllegalStateException e4) {
                    }
                }
                // The bar is left alone while the user drags it; progress is in seconds, so 83500
                // ms gives 83.
                if (!audioFragment.seeking) {
                    audioFragment.seekBar.setProgress(i / 1000);
                }
                // Ticks repeat every 500 ms only while playing; once playback stops, the loop ends
                // until something posts this again.
                if (playbackController.isPlaying()) {
                    audioFragment.handler.postDelayed(this, 500);
                    return;
                }
                return;
            case 19:
                ((DetailPagerFragment) this.X).advanceSlideShow();
                return;
            case 20:
                MediaListFragment mediaListFragment = (MediaListFragment) this.X;
                for (int i5 = 0; i5 < mediaListFragment.adapter.getItemCount(); i5++) {
                    TypedEntry typedEntry = (TypedEntry) mediaListFragment.adapter.getItem(i5);
                    MediaIndex mediaIndex = mediaListFragment.dirScanner;
                    byte b = typedEntry.mode;
                    int i6 = 0;
                    // A mask of 0 means all types. Otherwise the bits 1 = image, 2 = video, 4 =
                    // audio and 8 = other are summed. For example, mask 5 gives image + audio.
                    if (b == 0) {
                        i6 = mediaIndex.totalCount;
                    } else {
                        if ((b & 1) == 1) {
                            i6 = 0 + mediaIndex.imageCount;
                        }
                        if ((b & 2) == 2) {
                            i6 += mediaIndex.videoCount;
                        }
                        if ((b & 4) == 4) {
                            i6 += mediaIndex.audioCount;
                        }
                        if ((b & 8) == 8) {
                            i6 += mediaIndex.documentCount;
                        } else {
                            mediaIndex.getClass();
                        }
                    }
                    // Counts are written back and notified only when they differ, which avoids a
                    // rebind of every row on each tick.
                    if (i6 != typedEntry.count) {
                        typedEntry.count = i6;
                        mediaListFragment.adapter.notifyItemRangeChanged(i5, 1, null);
                    }
                }
                // Polling continues every second until the scanner reports it is done.
                if (mediaListFragment.dirScanner.scanner.scanDone) {
                    mediaListFragment.scheduleRefresh(false);
                    return;
                } else {
                    mediaListFragment.handler.postDelayed(this, 1000);
                    return;
                }
            case 21:
                StorageFragment storageFragment = (StorageFragment) this.X;
                HashSet hashSet = StorageFragment.BAD_STATES;
                // This case re-posts on every run with no stop condition, so the loop lasts until
                // the handler's callbacks are removed elsewhere.
                storageFragment.refresh();
                storageFragment.handler.postDelayed(this, 1000);
                return;
            case 22:
                VideoPlayerView videoPlayerView = (VideoPlayerView) this.X;
                com.google.android.exoplayer2.Player playerControl = videoPlayerView.player;
                if (playerControl != null) {
                    com.google.android.exoplayer2.Player playbackEngine = playerControl;
                    long j3 = playbackEngine.getCurrentPosition();
                    // A negative position is skipped; progress counts 500 ms units, so 61250 ms
                    // gives 122, matching the max set below.
                    if (j3 >= 0) {
                        videoPlayerView.seekBar.setProgress((int) (j3 / 500));
                        videoPlayerView.currentTimeView.setText(o3_2.s(j3));
                    }
                    // The duration is filled in only while getEditableText returns null, and only
                    // once it is positive; 180000 ms gives a max of 360.
                    if (videoPlayerView.totalTimeView.getEditableText() == null) {
                        long n = playbackEngine.getDuration();
                        if (n > 0) {
                            videoPlayerView.seekBar.setMax((int) (n / 500));
                            videoPlayerView.totalTimeView.setText(o3_2.s(n));
                        }
                    }
                    // The tick is posted on the current-time view, and it stops only when the
                    // player is null.
                    videoPlayerView.currentTimeView.postDelayed(this, 500);
                    return;
                }
                return;
            default:
                FastScrollerDecor fastScrollerDecor = (FastScrollerDecor) this.X;
                int i7 = fastScrollerDecor.animationState;
                ValueAnimator valueAnimator = fastScrollerDecor.animator;
                // State 1 cancels the running animation before fading, state 2 fades directly, and
                // any other state returns without change.
                if (i7 != 1) {
                    if (i7 != 2) {
                        return;
                    }
                } else {
                    valueAnimator.cancel();
                }
                // The fade starts from the animator's current value, so it continues from where
                // the previous animation left off, and ends at 0 after 500 ms.
                fastScrollerDecor.animationState = 3;
                valueAnimator.setFloatValues(((Float) valueAnimator.getAnimatedValue()).floatValue(), 0.0f);
                valueAnimator.setDuration(500);
                valueAnimator.start();
                return;
        }
    }
}
