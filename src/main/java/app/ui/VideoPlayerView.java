package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.log.LogUtil;
import app.media.image.DecodeParams;
import app.media.metadata.MediaEntry;
import app.player.VideoRenderers;

import com.lanmebex.nexususb.FileSystemManager;
import com.lanmebex.nexususb.importer.R;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import storage.file.FileNode;
import storage.file.LocalFileHandle;

/**
 * Holder for a video page in the detail pager. It creates or restores a player when the page
 * becomes visible and mirrors the play state onto the seek bar, time labels, pause button and the
 * screen-on flag. Player events arrive through the interface methods below, and most of them are
 * left empty.
 */
public final class VideoPlayerView extends ClickableItemHolder implements SeekBar.OnSeekBarChangeListener, u0.x0_2 {
    public static final int INITIAL_POSITION = 0;
    public final View controls, progressView;
    public final SurfaceView videoSurface, surfaceView;
    public final SeekBar seekBar;
    public final TextView currentTimeView, totalTimeView, messageView2;
    public final ImageButton pauseButton;
    public final Drawable pauseIcon, playIcon;
    public final View[] controlViews;
    /**
     * Holds the last play state given to updateControls: TRUE playing, FALSE paused, null when no
     * state is known (for example an unsupported format). When it is null, the pause button is not
     * faded in or out.
     */
    public Boolean controlsShown = null;
    public b1.t_2 player;
    public final androidx.activity.k_2 hideControlsTask = new androidx.activity.k_2(22, this);

    @Override
    public final void D(boolean z) {
    }

    @Override
    public final void F(List list) {
    }

    @Override
    public final void G(u0.p0_2 p0_2) {
    }

    @Override
    public final void H(int i, boolean z) {
    }

    @Override
    public final void I(int i, boolean z) {
    }

    @Override
    public final void J(u0.u0_2 u0_2) {
    }

    @Override
    public final void K() {
    }

    @Override
    public final void L(u0.m0_2 m0_2) {
    }

    @Override
    public final void M(boolean isPlaying) {
        updateControls(isPlaying);
    }

    @Override
    public final void c(u0.p1_2 p1_2) {
        updateVideoSize(p1_2);
    }

    @Override
    public final void d(int i) {
    }

    @Override
    public final void e(int i) {
        // State 4 is treated as the end of playback: the seek bar is pinned to its max, the
        // controls switch to paused, and the pager advances.
        if(i == 4) {
            seekBar.setProgress(seekBar.getMax());
            updateControls(Boolean.FALSE);
            ((DetailPagerFragment) adapter).advanceSlideShow();
        }
    }

    @Override
    public final void f(int i) {
    }

    @Override
    public final void unbind() {
        super.unbind();
        // Drop the pending auto-hide task first so it cannot run against a holder whose player is
        // being released.
        currentTimeView.removeCallbacks(hideControlsTask);
        if(player != null) {
            final b1.f0_2 exoPlayer = (b1.f0_2) player;
            exoPlayer.H();
            exoPlayer.x();
            exoPlayer.B(null);
            exoPlayer.t(0, 0);
            ((b1.f0_2) player).w(this);
            // Cleared so the next cancelTask(true) builds a new player or restores a parked one.
            player = null;
        }
    }

    @Override
    public final void g(b1.n error) {
        this.progressView.setVisibility(View.INVISIBLE);
        // Error 4005 shows the unsupported-format message in the page. Any other error goes to the
        // host. Both are logged.
        if(error.c == 4005)
            showUnsupportedFormat();
        else
            this.adapter.host.onError(error.getMessage(), error);
        LogUtil.appendRecord(Level.FINE, "Exo", "Error", error);
    }

    @Override
    public final void h(int i, u0.y0_2 y0_2, u0.y0_2 y0_22) {
    }

    @Override
    public final void m(w0.c_2 c_2) {
    }

    @Override
    public final void n(u0.w0_2 w0_2) {
    }

    @Override
    public final void onSelectedChanged(boolean selected) {
        setControlsVisible(selected);
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, because setProgress from code arrives with fromUser false. One
        // seek bar step is 500, so progress 10 seeks to 5000. This must match the divisor in
        // updateVideoSize.
        if(fromUser && player != null)
            ((u0.g_2)player).a((long)progress*500L);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void p(u0.o_2 p0_2) {
    }

    @Override
    public final void onUnbound() {
        // Parks the live player, its play state and the message text in the entry's view-model
        // state, so rebinding the same entry can restore them instead of rebuilding.
        final MediaEntry entry = (MediaEntry)c.getTag();
        final b1.t_2 player = this.player;
        if(player != null && entry != null) {
            final PendingCall pendingCall = new PendingCall(player, controlsShown, messageView2.getText());
            adapter.getViewModel().getEntryState(entry).pendingCall = pendingCall;
            final androidx.activity.k_2 dispatchRunnableOnce = this.hideControlsTask;
            currentTimeView.removeCallbacks(dispatchRunnableOnce);
            // The PendingCall above already captured TRUE, so a later restore resumes playback
            // even though the state flips to FALSE here.
            if(controlsShown == Boolean.TRUE) {
                ((b1.f0_2)this.player).A(false);
                controlsShown = Boolean.FALSE;
            }
        }
    }

    @Override
    public final void q() {
    }

    /**
     * Visible: create or restore a player, hide the controls until a state is known, and attach
     * the surface. Not visible: release and drop the player. Both paths end by matching the
     * controls to the pager's controlsVisible.
     */
    @Override
    public final void cancelTask(boolean isVisible) {
        final BasePagerFragment controller = this.adapter;
        if(isVisible) {
            // With a player already held, a visible call only re-syncs control visibility.
            if(player == null) {
                PendingCall pendingCall = (PendingCall) controller.getViewModel().findCached(
                        ((ViewerActivity) controller.host).dataSource.currentEntry);
                {
                    View[] controlViews = this.controlViews;
                    // The control row stays hidden until updateControls gets a non-null state.
                    if(controlViews[0].getVisibility() != View.INVISIBLE) {
                        for(View v : controlViews)
                            v.setVisibility(View.INVISIBLE);
                    }
                }

                if (pendingCall == null) {
                    // These reuse the 500 and 1500 passed to the b1.j_2 constructor below; change
                    // them together.
                    b1.j_2.a(500, 0, "bufferForPlaybackMs", "0");
                    b1.j_2.a(500, 0, "bufferForPlaybackAfterRebufferMs", "0");
                    b1.j_2.a(500, 500, "minBufferMs", "bufferForPlaybackMs");
                    b1.j_2.a(500, 500, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
                    b1.j_2.a(1500, 500, "maxBufferMs", "minBufferMs");
                    final b1.j_2 loadControl = new b1.j_2(new k1.d_2(), 500, 1500, 500, 500);
                    final Context context = controls.getContext();
                    final b1.s_2 builder = new b1.s_2(context, new b1.q_2(context, 1), new b1.q_2(context, 2));
                    // Every builder assignment follows the same y3.a_2.k(!builder.r) call, and
                    // builder.r is set true just before the player is built. Keep that order for
                    // any new field.
                    y3.a_2.k(!builder.r);
                    builder.f = new b1.o_2(0, loadControl);
                    final h1.g_2 mediaSourceFactory = new h1.g_2(context, new k3.b_2(22));
                    y3.a_2.k(!builder.r);
                    builder.d = new b1.o_2(1, mediaSourceFactory);
                    final VideoRenderers renderersFactory = new VideoRenderers(context);
                    y3.a_2.k(!builder.r);
                    builder.c = new b1.p_2(renderersFactory, 1);
                    y3.a_2.k(!builder.r);
                    builder.r = true;
                    player = new b1.f0_2(builder);
                    try {
                        final MediaEntry entry = (MediaEntry) c.getTag();
                        FileNode node = entry.file;
                        final Uri entryUri;
                        // Local files use a file URI; every other node goes through
                        // FileSystemManager.
                        if (node instanceof LocalFileHandle) {
                            entryUri = Uri.fromFile(((LocalFileHandle)node).file);
                        } else {
                            entryUri = FileSystemManager.toUri(node);
                        }
                        final u0.x_2 itemBuilder = new u0.x_2();
                        itemBuilder.b = entryUri;
                        final h1.f0_2 mediaSource = ((DetailPagerFragment) controller).mediaLoader.a(itemBuilder.a());
                        ((b1.f0_2)player).z(mediaSource);
                        ((b1.f0_2)player).u();
                        ((b1.f0_2)player).l.a(this);
                        ((b1.f0_2)player).A(false);
                        // Stays visible until updateControls receives TRUE or an error hides it.
                        progressView.setVisibility(View.VISIBLE);
                    } catch (IOException e) {
                        // On this path the surface attach and the pause listener are skipped; only
                        // the message and the control sync happen.
                        LogUtil.appendRecord(Level.INFO, "h4", "Create Source Failed.", e);
                        setMessage("Create Source Failed.");
                        setControlsVisible(isVisible? controller.controlsVisible : false);
                        return;
                    }

                } else {
                    // Reuses the parked player and re-registers this holder. s() rechecks the
                    // tracks and shows the unsupported message if no group passes b().
                    player = pendingCall.target;
                    ((b1.f0_2)player).l.a(this);
                    final b1.f0_2 restoredPlayer = (b1.f0_2) player;
                    restoredPlayer.H();
                    s(restoredPlayer.Z.i.d);
                    // TRUE means it was playing when parked, so playback resumes and the video
                    // size is applied at once. Otherwise the paused or unknown state and the saved
                    // message are restored.
                    if (pendingCall.flag == Boolean.TRUE) {
                        ((b1.f0_2) player).A(true);
                        final b1.f0_2 resumedPlayer = (b1.f0_2) player;
                        resumedPlayer.H();
                        updateVideoSize(resumedPlayer.X);
                    } else {
                        updateControls(pendingCall.flag);
                        setMessage(pendingCall.label);
                    }
                }
                // Attach the surface view to the player
                final b1.f0_2 videoPlayer = (b1.f0_2) player;
                videoPlayer.H();
                final SurfaceView view = this.surfaceView;
                final SurfaceHolder holder = view == null ? null : view.getHolder();
                videoPlayer.H();
                // Without a surface holder, the player is detached with a zero size.
                if (holder == null) {
                    videoPlayer.H();
                    videoPlayer.x();
                    videoPlayer.B(null);
                    videoPlayer.t(0, 0);
                } else {
                    videoPlayer.x();
                    videoPlayer.N = true;
                    videoPlayer.M = holder;
                    holder.addCallback(videoPlayer.u);
                    final Surface surface = holder.getSurface();
                    // A surface that is not yet valid is not passed on; the size stays 0x0 for
                    // now.
                    if (surface != null && surface.isValid()) {
                        videoPlayer.B(surface);
                        final Rect surfaceFrame = holder.getSurfaceFrame();
                        videoPlayer.t(surfaceFrame.width(), surfaceFrame.height());
                    } else {
                        videoPlayer.B(null);
                        videoPlayer.t(0, 0);
                    }
                }
                ControlClickListener listener;
				pauseButton.setOnClickListener((listener = new ControlClickListener(this, 1)));
            }
        } else if(player != null) {
            ((b1.f0_2)player).C();
            ((b1.f0_2)player).v();
            player = null;
        }
        setControlsVisible(isVisible? controller.controlsVisible : false);
    }

    @Override
    public final void r() {
    }

    /**
     * Used when no track group is accepted or on error 4005. The null state keeps the pause button
     * from coming back, and the video surface is removed from layout.
     */
    public final void showUnsupportedFormat() {
        ((b1.f0_2)player).w(this);
        progressView.setVisibility(View.INVISIBLE);
        setMessage(messageView2.getResources().getString(R.string.unrecognizedFormat));
        updateControls(null);
        setControlsVisible(true);
        videoSurface.setVisibility(View.GONE);
    }

    @Override
    public final void s(u0.o1_2 trackGroups) {
        e5.a_2 iterator = trackGroups.c.listIterator(0);
        while(iterator.hasNext()) {
            u0.n1_2 group = (u0.n1_2)iterator.next();
            // One accepted group is enough to start; the first match returns.
            if(group.b()) {
                ((b1.f0_2)player).A(true);
                return;
            }
        }
        showUnsupportedFormat();
    }

    @Override
    public final void u(int i, int i2) {}

    /**
     * Slides the controls in or out by their own height over the short animation time. Running
     * animations are cancelled first so quick toggles don't overlap. Hiding leaves the final steps
     * to AnimationEndListener.
     */
    public final void setControlsVisible(boolean z) {
        final View controls = this.controls;
        final int animTime = controls.getResources().getInteger(android.R.integer.config_shortAnimTime);
        ImageButton imageButton = this.pauseButton;
        imageButton.animate().cancel();
        controls.animate().cancel();
        if(z) {
            controls.setVisibility(View.VISIBLE);
            if(controlsShown != null) {
                imageButton.setVisibility(currentTimeView.getVisibility());
                imageButton.animate().alpha(1.0f).setListener(null);
            }
            controls.animate().translationY(0.0f).setListener(null).setDuration((long)animTime);
            updateControls(controlsShown);
		} else {
            if(controlsShown != null)
                imageButton.animate().alpha(0.0f).setListener(new AnimationEndListener(this, 0));
            controls.animate().translationY((float)controls.getHeight()).setDuration((long)animTime).setListener(new AnimationEndListener(this, 1));
        }
    }

    @Override
    public final void t(b1.n error) {
    }

    public final void setMessage(CharSequence charSequence){
        messageView2.setVisibility(View.VISIBLE);
        messageView2.setText(charSequence);
    }

    @Override
    public final void v(u0.j0_2 j0_22, int i) {
    }

    /**
     * Records the state. While the controls are visible, it shows the control row, picks the pause
     * icon when playing and the play icon otherwise, and restarts auto-hide only while playing.
     * The screen-on flag follows the state even when the controls are hidden.
     */
    public final void updateControls(Boolean isPlaying){
        controlsShown = isPlaying;
        if(controls.getVisibility() == View.VISIBLE){
            if(isPlaying != null) {
                View[] controlViews = this.controlViews;
                if (controlViews[0].getVisibility() != View.VISIBLE) {
                    for (View v : controlViews)
                        v.setVisibility(View.VISIBLE);
                }
                Drawable icon = isPlaying.booleanValue() ? pauseIcon : playIcon;
                pauseButton.setImageDrawable(icon);
            }
            final androidx.activity.k_2 dispatchRunnableOnce = this.hideControlsTask;
            currentTimeView.removeCallbacks(dispatchRunnableOnce);
            if(isPlaying == Boolean.TRUE)
                dispatchRunnableOnce.run();
        }
        final Window window = ((Activity)c.getContext()).getWindow();
        if(isPlaying == Boolean.TRUE) {
            progressView.setVisibility(View.INVISIBLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public final void updateVideoSize(u0.p1_2 videoSize){
        // Rotation 90 or 270 swaps width and height before fitting.
        float height = videoSize.X / videoSize.Z;
        final int width = videoSize.c;
        final int rotation = videoSize.Y;
        final float videoWidth, videoHeight;
        if(rotation != 90 && rotation != 270) {
            videoWidth = width;
            videoHeight = height;
        } else {
            videoWidth = height;
            videoHeight = width;
        }
        long duration;
        // The seek bar is scaled only for a positive duration. In 500 steps, 61000 gives max 122.
        if(player != null && ((duration = ((b1.f0_2)player).n()) > 0)) {
            int max;
            seekBar.setMax(max = (int)(duration/500L));
            totalTimeView.setText(com.google.android.gms.internal.measurement.o3_2.s(duration));
        }
        final FrameLayout.LayoutParams mediaLp = new FrameLayout.LayoutParams(-1, -1);
        float asp = videoWidth/videoHeight;
        // Whichever side fits tighter spans the area fully, and the leftover on the other side is
        // split into margins. Example: a 1080x1920 area and a 1920x1080 video give 1080/1920=0.56
        // < 1920/1080=1.78, so dim=round(1080/1.778)=607, the leftover is 1313, and the margins
        // are top 656 and bottom 657. The odd pixel goes to the second margin.
        boolean maximizeHeight = loader.getWidth2()/videoWidth < loader.getHeight2()/videoHeight;
        int dim;
        if(maximizeHeight) {
            dim = Math.round(loader.getWidth2()/asp);
            dim = (loader.getHeight2() - dim);
            mediaLp.topMargin = dim/2;
            mediaLp.bottomMargin = dim - mediaLp.topMargin;
        } else {
            dim = Math.round(loader.getHeight2()*asp);
            dim = (loader.getWidth2() - dim);
            mediaLp.leftMargin = dim/2;
            mediaLp.rightMargin = dim - mediaLp.leftMargin;
        }
        bitmapView.setVisibility(View.INVISIBLE);
        surfaceView.setLayoutParams(mediaLp);
    }

    @Override
    public final void y(boolean z) {
    }

    @Override
    public final void z() {
    }

    public VideoPlayerView(final View view, final DetailPagerFragment parent,
                           final DecodeParams loader) {
        super(view, parent, loader);
        final ControlClickListener view_forward5Clicked = new ControlClickListener(this, 0);
        Resources res = view.getResources();
        this.controls = view.findViewById(R.id.controls);
        this.pauseButton = (ImageButton)view.findViewById(R.id.pause);
        this.pauseIcon = x.i_2.a(res, R.drawable.ic_pause_white_48dp, null);
        this.playIcon = x.i_2.a(res, R.drawable.ic_play_arrow_white_48dp, null);
        this.seekBar = (SeekBar)view.findViewById(R.id.seekBar);
        this.currentTimeView = (TextView)view.findViewById(R.id.current_time);
        this.totalTimeView = (TextView)view.findViewById(R.id.total_time);
        ((ImageButton)view.findViewById(R.id.launch)).setOnClickListener(view_forward5Clicked);
		seekBar.setOnSeekBarChangeListener(this);
        this.messageView2 = (TextView)view.findViewById(R.id.text);
        this.surfaceView = (SurfaceView)view.findViewById(R.id.surface_view);
        this.progressView = view.findViewById(R.id.progress);
        this.videoSurface = surfaceView;
        // controlViews[0], the pause button, is the visibility probe for the whole group.
        controlViews = new View[] {pauseButton, seekBar, currentTimeView, totalTimeView};
        Point margin = parent.host.getScreenMetrics().navigationBarSize;
        // Insets the controls by the navigation bar size on the left, right and bottom.
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)controls.getLayoutParams();
        lp.leftMargin = margin.x;
        lp.rightMargin = margin.x;
        lp.bottomMargin = margin.y;
        controls.setLayoutParams(lp);
    }
}
