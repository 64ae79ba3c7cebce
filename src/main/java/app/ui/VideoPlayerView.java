/*
 * Shows a video entry in a pager page, playing it with ExoPlayer on a SurfaceView under an overlay
 * of play/pause button, seek bar and time labels. cancelTask(true) builds a player for the entry's
 * file, or reuses one found cached as a PendingCall for the current entry, then attaches the
 * surface. cancelTask(false) stops and releases the player. onUnbound parks a live player, its
 * playing state and its message in the entry's cache. Player callbacks feed updateControls and
 * updateVideoSize, which keep the overlay, the keep-screen-on flag and the letterbox margins in
 * step with playback. The seek bar counts in 500 ms steps.
 */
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
import app.thumbnail.RenderersFactory;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.video.VideoSize;
import com.lanmebex.nexususb.FileSystemManager;
import com.lanmebex.nexususb.importer.R;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import storage.file.FileNode;
import storage.file.LocalFileHandle;

public final class VideoPlayerView extends ClickableItemHolder implements SeekBar.OnSeekBarChangeListener, Player.Listener {
    public static final int INITIAL_POSITION = 0;
    public final View controls, progressView;
    public final SurfaceView videoSurface, surfaceView;
    public final SeekBar seekBar;
    public final TextView currentTimeView, totalTimeView, messageView2;
    public final ImageButton pauseButton;
    public final Drawable pauseIcon, playIcon;
    public final View[] controlViews;
    /**
     * TRUE while playing and FALSE when paused or ended; null before any state is known and after
     * an unsupported format, which leaves the play controls untouched.
     */
    public Boolean controlsShown = null;
    public ExoPlayer player;
    /**
     * Run when playback starts, and removed from currentTimeView's queue on each control update
     * and on unbind.
     */
    public final androidx.activity.k_2 hideControlsTask = new androidx.activity.k_2(22, this);

    @Override
    public final void onShuffleModeEnabledChanged(boolean z) {
    }

    @Override
    public final void onCues(List list) {
    }

    @Override
    public final void onPlaybackParametersChanged(PlaybackParameters p0_2) {
    }

    @Override
    public final void onDeviceVolumeChanged(int i, boolean z) {
    }

    @Override
    public final void onPlayWhenReadyChanged(boolean z, int i) {
    }

    @Override
    public final void onAvailableCommandsChanged(Player.Commands u0_2) {
    }

    @Override
    public final void onAudioAttributesChanged(AudioAttributes m0_2) {
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        updateControls(isPlaying);
    }

    @Override
    public final void onVideoSizeChanged(VideoSize p1_2) {
        updateVideoSize(p1_2);
    }

    @Override
    public final void onRepeatModeChanged(int i) {
    }

    @Override
    public final void onPlaybackStateChanged(int i) {
        // 4 is Player.STATE_ENDED: the bar is pinned to its end, the controls show the paused
        // state and the pager advances the slideshow.
        if(i == 4) {
            seekBar.setProgress(seekBar.getMax());
            updateControls(Boolean.FALSE);
            ((DetailPagerFragment) adapter).advanceSlideShow();
        }
    }

    @Override
    public final void onPlaybackSuppressionReasonChanged(int i) {
    }

    @Override
    public final void unbind() {
        // The player is only detached from this holder here; stopping and releasing it happen in
        // cancelTask(false).
        super.unbind();
        currentTimeView.removeCallbacks(hideControlsTask);
        if(player != null) {
            final ExoPlayer exoPlayer = player;
            exoPlayer.clearVideoSurface();
            player.removeListener(this);
            player = null;
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        this.progressView.setVisibility(View.INVISIBLE);
        // An unsupported decoding format gets the on-screen message; every other error goes to the
        // host's logError.
        if(error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED)
            showUnsupportedFormat();
        else
            this.adapter.host.logError(error.getMessage(), error);
        LogUtil.appendRecord(Level.FINE, "Exo", "Error", error);
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo y0_2, Player.PositionInfo y0_22, int i) {
    }

    @Override
    public final void onCues(CueGroup c_2) {
    }

    @Override
    public final void onMetadata(Metadata w0_2) {
    }

    @Override
    public final void onSelectedChanged(boolean selected) {
        // The overlay follows page selection, shown when selected and hidden otherwise.
        setControlsVisible(selected);
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is in 500 ms units, so 7 seeks to 3500 ms; only user drags seek, so progress
        // set by code never seeks the player.
        if(fromUser && player != null)
            player.seekTo((long)progress*500L);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onMediaMetadataChanged(MediaMetadata p0_2) {
    }

    @Override
    public final void onUnbound() {
        final MediaEntry entry = (MediaEntry)itemView.getTag();
        final ExoPlayer player = this.player;
        if(player != null && entry != null) {
            // The PendingCall copies controlsShown before it is set to FALSE below, so a later
            // restore still sees TRUE and resumes playback.
            final PendingCall pendingCall = new PendingCall(player, controlsShown, messageView2.getText());
            app.batch.ResultCache.replaceCache(entry).Y = pendingCall;
            final androidx.activity.k_2 dispatchRunnableOnce = this.hideControlsTask;
            currentTimeView.removeCallbacks(dispatchRunnableOnce);
            if(controlsShown == Boolean.TRUE) {
                this.player.setPlayWhenReady(false);
                controlsShown = Boolean.FALSE;
            }
        }
    }

    @Override
    public final void cancelTask(boolean isVisible) {
        final SystemUiAwareFragment controller = this.adapter;
        if(isVisible) {
            // A player is only built or restored when none is attached yet.
            if(player == null) {
                PendingCall pendingCall = (PendingCall) controller.getViewModel().findCached(
                        ((MediaDetailFragment) controller.host).dataSource.currentEntry);
                {
                    View[] controlViews = this.controlViews;
                    // Index 0 stands for the whole group; the controls stay hidden until a playing
                    // state is known.
                    if(controlViews[0].getVisibility() != View.INVISIBLE) {
                        for(View v : controlViews)
                            v.setVisibility(View.INVISIBLE);
                    }
                }

                if (pendingCall == null) {
                    // Buffers 500 ms before playing and at most 1500 ms ahead.
                    final DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                            .setAllocator(new DefaultAllocator(true, 64 * 1024))
                            .setBufferDurationsMs(500, 1500, 500, 500).build();
                    final Context context = controls.getContext();
                    final DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(context);
                    final com.google.android.exoplayer2.DefaultRenderersFactory renderersFactory =
                            new com.google.android.exoplayer2.DefaultRenderersFactory(context);
                    final ExoPlayer.Builder builder = new ExoPlayer.Builder(context, renderersFactory, mediaSourceFactory);
                    builder.setLoadControl(loadControl);
                    player = builder.build();
                    try {
                        final MediaEntry entry = (MediaEntry) itemView.getTag();
                        FileNode node = entry.file;
                        final Uri entryUri;
                        if (node instanceof LocalFileHandle) {
                            entryUri = Uri.fromFile(((LocalFileHandle)node).file);
                        } else {
                            entryUri = FileSystemManager.toUri(node);
                        }
                        final MediaItem.Builder itemBuilder = new MediaItem.Builder();
                        itemBuilder.setUri(entryUri);
                        // The source comes from the fragment's mediaLoader, not from the factory
                        // passed to the builder.
                        final MediaSource mediaSource = ((DetailPagerFragment) controller).mediaLoader.createMediaSource(itemBuilder.build());
                        player.setMediaSource(mediaSource);
                        player.prepare();
                        player.addListener(this);
                        // Kept paused until onTracksChanged finds a selected track and turns
                        // playback on.
                        player.setPlayWhenReady(false);
                        progressView.setVisibility(View.VISIBLE);
                    } catch (IOException e) {
                        // On failure the message is shown and the method returns early, skipping
                        // surface attachment and the pause button hookup.
                        LogUtil.appendRecord(Level.INFO, "h4", "Create Source Failed.", e);
                        setMessage("Create Source Failed.");
                        setControlsVisible(isVisible? controller.controlsVisible : false);
                        return;
                    }

                } else {
                    // The cached player is reused; its current tracks are checked at once, which
                    // starts playback if a track is selected or shows the unsupported message
                    // otherwise.
                    player = (ExoPlayer) pendingCall.target;
                    player.addListener(this);
                    final ExoPlayer restoredPlayer = player;
                    onTracksChanged(restoredPlayer.getCurrentTracks());
                    // This runs after onTracksChanged, so a saved paused state overrides its
                    // auto-start and the saved message is shown again.
                    if (pendingCall.flag == Boolean.TRUE) {
                        player.setPlayWhenReady(true);
                        final ExoPlayer resumedPlayer = player;
                        updateVideoSize(resumedPlayer.getVideoSize());
                    } else {
                        player.setPlayWhenReady(false);
                        updateControls(pendingCall.flag);
                        setMessage(pendingCall.label);
                    }
                }
                // Attach the surface view to the player
                final ExoPlayer videoPlayer = player;
                final SurfaceView view = this.surfaceView;
                // The player follows the holder's surface as it is created, resized and destroyed;
                // without a surface view it is detached.
                if (view == null) {
                    videoPlayer.clearVideoSurface();
                } else {
                    videoPlayer.setVideoSurfaceView(view);
                }
                ControlClickListener listener;
				// Action 1 is the pause button's handler; the constructor gives the launch button
				// action 0.
				pauseButton.setOnClickListener((listener = new ControlClickListener(this, 1)));
            }
        } else if(player != null) {
            // Hiding the page stops and frees the player; a later visible call builds or restores
            // a new one.
            player.stop();
            player.release();
            player = null;
        }
        // Controls appear only on a visible page whose fragment currently shows controls.
        setControlsVisible(isVisible? controller.controlsVisible : false);
    }

    public final void showUnsupportedFormat() {
        // The listener is removed so later player callbacks can't overwrite the message or reveal
        // controls.
        player.removeListener(this);
        progressView.setVisibility(View.INVISIBLE);
        setMessage(messageView2.getResources().getString(R.string.unrecognizedFormat));
        updateControls(null);
        setControlsVisible(true);
        videoSurface.setVisibility(View.GONE);
    }

    @Override
    public final void onTracksChanged(Tracks trackGroups) {
        // One selected group is enough to start playback; no groups, or none selected, counts as
        // an unsupported format.
        java.util.Iterator<Tracks.Group> iterator = trackGroups.getGroups().listIterator(0);
        while(iterator.hasNext()) {
            Tracks.Group group = iterator.next();
            if(group.isSelected()) {
                player.setPlayWhenReady(true);
                return;
            }
        }
        showUnsupportedFormat();
    }

    @Override
    public final void onSurfaceSizeChanged(int i, int i2) {}

    public final void setControlsVisible(boolean z) {
        final View controls = this.controls;
        final int animTime = controls.getResources().getInteger(android.R.integer.config_shortAnimTime);
        ImageButton imageButton = this.pauseButton;
        // Running animations are cancelled first so a quick show then hide can't end in the wrong
        // state.
        imageButton.animate().cancel();
        controls.animate().cancel();
        if(z) {
            controls.setVisibility(View.VISIBLE);
            if(controlsShown != null) {
                // The button copies the time label's visibility, so it stays hidden while the
                // other controlViews are hidden.
                imageButton.setVisibility(currentTimeView.getVisibility());
                imageButton.animate().alpha(1.0f).setListener(null);
            }
            controls.animate().translationY(0.0f).setListener(null).setDuration((long)animTime);
            // Reapplying the stored state refreshes the icon and the hideControlsTask timing now
            // that the overlay is visible.
            updateControls(controlsShown);
		} else {
            if(controlsShown != null)
                imageButton.animate().alpha(0.0f).setListener(new AnimationEndListener(this, 0));
            // Hiding slides the controls down by their own height; the end listeners (codes 0 and
            // 1) run once each animation ends.
            controls.animate().translationY((float)controls.getHeight()).setDuration((long)animTime).setListener(new AnimationEndListener(this, 1));
        }
    }

    @Override
    public final void onPlayerErrorChanged(PlaybackException error) {
    }

    public final void setMessage(CharSequence charSequence){
        messageView2.setVisibility(View.VISIBLE);
        messageView2.setText(charSequence);
    }

    @Override
    public final void onMediaItemTransition(MediaItem j0_22, int i) {
    }

    public final void updateControls(Boolean isPlaying){
        // The state is stored even when the overlay is hidden, so setControlsVisible can apply it
        // later.
        controlsShown = isPlaying;
        if(controls.getVisibility() == View.VISIBLE){
            if(isPlaying != null) {
                View[] controlViews = this.controlViews;
                if (controlViews[0].getVisibility() != View.VISIBLE) {
                    for (View v : controlViews)
                        v.setVisibility(View.VISIBLE);
                }
                // The button shows the action it will take: pause while playing, play otherwise.
                Drawable icon = isPlaying.booleanValue() ? pauseIcon : playIcon;
                pauseButton.setImageDrawable(icon);
            }
            final androidx.activity.k_2 dispatchRunnableOnce = this.hideControlsTask;
            // Any queued copy is cleared first, so only one run is pending at a time.
            currentTimeView.removeCallbacks(dispatchRunnableOnce);
            if(isPlaying == Boolean.TRUE)
                dispatchRunnableOnce.run();
        }
        final Window window = ((Activity)itemView.getContext()).getWindow();
        // The screen stays on and the loading spinner is hidden only while playing; any other
        // state clears the flag.
        if(isPlaying == Boolean.TRUE) {
            progressView.setVisibility(View.INVISIBLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public final void updateVideoSize(VideoSize videoSize){
        // Dividing height by the pixel aspect gives the displayed shape: 720x576 at 1.4222 becomes
        // 720x405, about 16:9.
        float height = videoSize.height / videoSize.pixelWidthHeightRatio;
        final int width = videoSize.width;
        final int rotation = videoSize.unappliedRotationDegrees;
        final float videoWidth, videoHeight;
        // A 90 or 270 degree rotation that the decoder hasn't applied swaps width and height.
        if(rotation != 90 && rotation != 270) {
            videoWidth = width;
            videoHeight = height;
        } else {
            videoWidth = height;
            videoHeight = width;
        }
        long duration;
        // An unknown or zero duration leaves the bar as it was; 95,000 ms gives a max of 190
        // steps.
        if(player != null && ((duration = player.getDuration()) > 0)) {
            int max;
            seekBar.setMax(max = (int)(duration/500L));
            totalTimeView.setText(com.google.android.gms.internal.measurement.o3_2.s(duration));
        }
        final FrameLayout.LayoutParams mediaLp = new FrameLayout.LayoutParams(-1, -1);
        float asp = videoWidth/videoHeight;
        // The axis with the smaller scale fills the area and the other gets margins. For a
        // 1080x1920 area and 1920x1080 video, 0.5625 < 1.78, so the height is round(1080/1.778) =
        // 608 and the 1312 left over gives 656 top and bottom.
        boolean maximizeHeight = loader.getWidth2()/videoWidth < loader.getHeight2()/videoHeight;
        int dim;
        if(maximizeHeight) {
            dim = Math.round(loader.getWidth2()/asp);
            dim = (loader.getHeight2() - dim);
            // The odd pixel of a remainder goes to the bottom: 1313 splits into 656 and 657.
            mediaLp.topMargin = dim/2;
            mediaLp.bottomMargin = dim - mediaLp.topMargin;
        } else {
            dim = Math.round(loader.getHeight2()*asp);
            dim = (loader.getWidth2() - dim);
            // Same split sideways, with any odd pixel on the right.
            mediaLp.leftMargin = dim/2;
            mediaLp.rightMargin = dim - mediaLp.leftMargin;
        }
        // The still image is hidden once the video's size is known and the surface takes its
        // place.
        bitmapView.setVisibility(View.INVISIBLE);
        surfaceView.setLayoutParams(mediaLp);
    }

    @Override
    public final void onIsLoadingChanged(boolean z) {
    }

    public VideoPlayerView(final View view, final DetailPagerFragment parent,
                           final DecodeParams loader) {
        super(view, parent, loader);
        final ControlClickListener view_forward5Clicked = new ControlClickListener(this, 0);
        Resources res = view.getResources();
        this.controls = view.findViewById(R.id.controls);
        this.pauseButton = (ImageButton)view.findViewById(R.id.pause);
        this.pauseIcon = androidx.core.content.res.ResourcesCompat.getDrawable(res, R.drawable.ic_pause_white_48dp, null);
        this.playIcon = androidx.core.content.res.ResourcesCompat.getDrawable(res, R.drawable.ic_play_arrow_white_48dp, null);
        this.seekBar = (SeekBar)view.findViewById(R.id.seekBar);
        this.currentTimeView = (TextView)view.findViewById(R.id.current_time);
        this.totalTimeView = (TextView)view.findViewById(R.id.total_time);
        ((ImageButton)view.findViewById(R.id.launch)).setOnClickListener(view_forward5Clicked);
		seekBar.setOnSeekBarChangeListener(this);
        this.messageView2 = (TextView)view.findViewById(R.id.text);
        this.surfaceView = (SurfaceView)view.findViewById(R.id.surface_view);
        this.progressView = view.findViewById(R.id.progress);
        this.videoSurface = surfaceView;
        // Index 0, the pause button, is checked as the group's visibility elsewhere.
        controlViews = new View[] {pauseButton, seekBar, currentTimeView, totalTimeView};
        // The navigation bar size: its side inset (landscape) and its bottom inset.
        final androidx.core.view.WindowInsetsCompat insets = androidx.core.view.ViewCompat.getRootWindowInsets(
                parent.host.requireActivity().getWindow().getDecorView());
        final androidx.core.graphics.Insets bar = insets == null ? androidx.core.graphics.Insets.NONE
                : insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.navigationBars());
        // The larger of the left and right insets is used on both sides to keep the controls
        // centred; with no insets yet, Insets.NONE gives zero margins.
        Point margin = new Point(Math.max(bar.left, bar.right), bar.bottom);
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)controls.getLayoutParams();
        lp.leftMargin = margin.x;
        lp.rightMargin = margin.x;
        lp.bottomMargin = margin.y;
        controls.setLayoutParams(lp);
    }
}
