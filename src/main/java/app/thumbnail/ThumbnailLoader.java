/*
 * Base class of the thumbnail loaders, a RunnableFuture whose run() builds an ExoPlayer via
 * prepare(), loads the source paused and then waits for player callbacks. When tracks arrive,
 * onTracksChanged limits the first selected track's size to 720 pixels, passes it to the
 * subclass's setTargetSize, seeks to the middle of longer media and starts playback. The subclass
 * captures a frame and calls complete(), which marks done under the lock, wakes get() callers and
 * has the subclass release its resources. Errors from opening or playback are stored and rethrown
 * by get() as an ExecutionException.
 */
package app.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.video.VideoSize;

import com.lanmebex.nexususb.FileSystemManager;

import player.DataSourceFactory;

import storage.file.FileNode;
import storage.file.LocalFileHandle;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;

public abstract class ThumbnailLoader implements RunnableFuture<Bitmap>, Player.Listener {

    /**
     * Guards done and carries the notification that wakes waiters in get(); cancel() also checks
     * done under it.
     */
    public final Object lock = new Object();
    public boolean done;
    /**
     * Set by run() on an IOException or by onPlayerError; get() wraps it in an ExecutionException.
     */
    public Exception error;
    /**
     * Written by subclasses before they call complete(); stays null if no frame was captured.
     */
    public Bitmap bitmap;
    public final FileNode source;
    public final Context context;
    public ExoPlayer player;
    public boolean cancelled;
    public ProgressiveMediaSource.Factory mediaSourceFactory;
    /**
     * Handler supplied by the subclass for its frame callbacks.
     */
    public final Handler handler;

    public ThumbnailLoader(FileNode source, Context context, Handler h) {
        this.context = context;
        this.source = source;
        handler = h;
    }

    @Override
    public final void run() {
        DataSourceFactory dataSourceFactory = new DataSourceFactory(context);

        DefaultExtractorsFactory t = new DefaultExtractorsFactory();
        // Constant-bitrate seeking lets the loader seek into files without a seek table.
        t.setConstantBitrateSeekingEnabled(true);
        mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory, t);
        // A false return means the subclass has already completed the load.
        if(!prepare()) return;
        try {
            Uri uri;
            // Local files are addressed by a file URI; all other nodes get their URI from
            // FileSystemManager.toUri.
            if(source instanceof LocalFileHandle) {
                File file = ((LocalFileHandle)source).file;
                uri = Uri.fromFile(file);
            }
            else uri = FileSystemManager.toUri(source);
            MediaItem.Builder itemBuilder = new MediaItem.Builder();
            itemBuilder.setUri(uri);
            MediaItem item = itemBuilder.build();
            MediaSource ms = mediaSourceFactory.createMediaSource(item);
            // Prepared paused; playback starts only in onTracksChanged, after the target size and
            // seek position are set.
            player.setPlayWhenReady(false);
            player.setMediaSource(ms);
            player.prepare();
        }
        catch (IOException e) {
            error = e;
            complete();
        }
    }

    /**
     * Returns true if the loader is initialized and ready
     */
    public boolean prepare() {
        // Short buffer durations (100 ms minimum, 250 ms maximum, 100 ms to start or resume) keep
        // the player from loading far beyond the frame it needs.
        DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setAllocator(allocator)
                .setBufferDurationsMs(100, 250, 100, 100).build();
        Context context = this.context;
        RenderersFactory renderersFactory = new RenderersFactory(context);
        ExoPlayer.Builder builder = new ExoPlayer.Builder(context, renderersFactory);
        builder.setLoadControl(loadControl);
        player = builder.build();
        // Registers this loader so onTracksChanged, onPlayerError and onRenderedFirstFrame reach it.
        player.addListener(this);
        return true;
    }

    @Override
        public final void onCues(List cues) {

    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {

    }

    @Override
    public final void onPlaybackSuppressionReasonChanged(int playbackState) {

    }

    @Override
    public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {

    }

    @Override
        public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {

    }

    @Override
    public final void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public final void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public final void onVideoSizeChanged(VideoSize p1) {

    }

    @Override
    public final void onAudioAttributesChanged(AudioAttributes audioAttributes) {

    }

    @Override
    public final void onSurfaceSizeChanged(int width, int height) {

    }

    @Override
    public final void onMetadata(Metadata metadata) {

    }

    @Override
    public final void onCues(CueGroup cameraInfo) {

    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {

    }

    @Override
    public final void onMediaMetadataChanged(MediaMetadata error) {

    }

    @Override
    public final void onAvailableCommandsChanged(Player.Commands event) {

    }

    @Override
    public final void onPlaybackStateChanged(int state) {

    }

    @Override
    public final void onPlayerErrorChanged(PlaybackException error) {

    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        this.error = error;
        complete();
    }

    @Override
    public final void onDeviceVolumeChanged(int numImages, boolean isPlaying) {

    }

    /**
     * Sets done and wakes every waiting get() before releasing the player and the subclass's
     * resources.
     */
    public final void complete(){
        synchronized (lock) {
            done = true;
            lock.notifyAll();
        }
        release();
    }

    @Override
    public final void onIsLoadingChanged(boolean flag) {

    }

    @Override
    public final void onTracksChanged(Tracks tracks) {

        // Only the first selected group is used; the loop breaks after handling it.
        java.util.Iterator<Tracks.Group> groups = tracks.getGroups().listIterator(0);
        while(groups.hasNext()){
            Tracks.Group group = groups.next();
            if(!group.isSelected()) continue;
            com.google.android.exoplayer2.Format format = group.getMediaTrackGroup().getFormat(0);
            int rotation = format.rotationDegrees;
            int width = format.width;
            int height = format.height;

            // Rotated video swaps the sides, e.g. 1920x1080 at 90 degrees becomes 1080x1920.
            if(rotation == 90 || rotation == 270){
                int tmp = width;
                width = height;
                height = tmp;
            }

            long duration = player.getDuration();

            int maxDimen = Math.max(width, height);
            // Shrinks the longer side to 720: for 1080x1920 the scale is 0.375, giving 405x720,
            // and the compound assignment truncates back to int.
            if(maxDimen > 720){
                float scale = 720.0F / maxDimen;
                width *= scale;
                height *= scale;
            }
            setTargetSize(width, height);

            // For a duration above 5000, e.g. 60000, seekTo() receives 30000; shorter values leave it
            // uncalled.
            if(duration > 5000){
                player.seekTo( duration / 2 );
            }
            player.setPlayWhenReady(true);
            break;
        }
    }

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // If the load is already done, this returns false without cancelling; otherwise it sets
        // cancelled and completes, and later calls just return true.
        if(!cancelled){
            synchronized (lock){
                if(done) return false;
                cancelled = true;
                complete();
            }
        }
        return cancelled;
    }

    public abstract void release();

    @Override
    public final boolean isCancelled() {
        return cancelled;
    }

    @Override
    public final boolean isDone() {
        return false;
    }

    @Override
    public final Bitmap get() throws InterruptedException, ExecutionException {
        synchronized (lock){
            // Waits once for complete()'s notifyAll, then rethrows the stored error or returns the
            // bitmap.
            if(!done) lock.wait();
        }
        if(error != null) throw new ExecutionException(error);
        return bitmap;
    }

    @Override
    public final Bitmap get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException {
        try {
            synchronized (lock){
                // Waits up to the timeout, e.g. 2 SECONDS waits 2000 ms; if the load is still not
                // done, the loader is released but done stays false.
                if(!done) lock.wait(unit.toMillis(timeout));
            }
        }
        finally {
            if(!done) release();
        }
        if(error != null) throw new ExecutionException(error);
        return bitmap;
    }

    public abstract void setTargetSize(int width, int height);

    /**
     * Does nothing by default; TextureViewLoader overrides it to grab the frame.
     */
    @Override
    public void onRenderedFirstFrame() {
    }
}
