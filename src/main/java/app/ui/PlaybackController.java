/*
 * Keeps a playlist of media entries and drives one reused MediaPlayer through it, reporting each
 * change to registered TransferCallback listeners. Choosing an entry runs playItem, which stops
 * the old item and calls startPlayback to set the data source and prepare asynchronously.
 * onPrepared then starts output through resumePlayback, attaches the completion listener and
 * queues a cover image load whose result arrives in onTaskDone. onCompletion and onError pick what
 * plays next through getNextIndex, and stopPlayback tears state down, fully when its flag is set.
 * The callback methods act as signals: onItemReady for a new item, onStarted for a queue change,
 * onCompleted for pause, onCancelled for resume, onRetried for a releasing stop and onFailed for
 * errors.
 */
package app.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.log.LogUtil;
import app.media.metadata.FileChannelDataSource;
import app.media.metadata.MediaFileEntry;
import app.storage.docs.UriDescriptorSource;
import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.FileSystemListener;
import com.lanmebex.nexususb.importer.FileIndexSink;
import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;
import storage.file.LocalFileHandle;
import util.tasks.ComputableTask;
import util.tasks.TaskCallback;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/** This class manages a playlist of local or server media and any associated {@link MediaPlayer} */
public final class PlaybackController
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, FileSystemListener, TaskCallback {
    /**
     * The modes are consecutive, so ControlClickListener2 can cycle them by adding one and
     * wrapping past REPEAT_ONE.
     */
    static final int REPEAT_OFF = 0, REPEAT_ALL = 1, REPEAT_ONE = 2;

    public final NexusUsbImporterApplication application;
    public final AudioManager audioManager;
    public final MediaNotifier notifier;
    /**
     * Playlist order used by every index-based method; ControlClickListener2 shuffles it in place.
     */
    public final ArrayList<MediaFileEntry> items = new ArrayList<>();
    /**
     * A copy-on-write list lets a listener be added or removed, as resumePlayback and stopPlayback
     * do with the notifier, while a notification loop runs, without a
     * ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList<TransferCallback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Holds the last requestAudioFocus result. AudioManager reports a grant as 1, so any lower
     * value makes resumePlayback request focus again.
     */
    public int audioFocusState;
    @Nullable
    public MediaFileEntry currentItem;
    /**
     * Indicates if the MediaPlayer has been prepared. The playback position is not queried until it has.
     */
    public boolean prepared;
    /**
     * Set only by pause on a prepared player; cleared by resumePlayback and stopPlayback.
     * togglePlayPause checks it first.
     */
    public boolean paused;
    public boolean shuffled;
    public int repeatMode = REPEAT_OFF;
    public NotificationChannel notificationChannel;

    /**
     * Created lazily by getInstance and shared from then on.
     */
    public static PlaybackController instance;
    public final ImportCallback importCallback = new ImportCallback(this);

    /**
     * Created by the first startPlayback and reused for every item. onError releases and nulls it,
     * so the next start builds a new one.
     */
    public MediaPlayer mediaPlayer;

    public PlaybackController(NexusUsbImporterApplication application) {
        this.application = application;
        audioManager =
                (AudioManager) application.getSystemService(android.content.Context.AUDIO_SERVICE);
        notifier = new MediaNotifier(this);
        notifier.context = application;
    }

    /**
     * Before the first instance exists, a null application returns null; afterwards the argument
     * is ignored and the stored instance is returned.
     */
    public static PlaybackController getInstance(NexusUsbImporterApplication application) {
        if (instance == null && application != null) {
            instance = new PlaybackController(application);
        }
        return instance;
    }

    /**
     * Returns an appropriate index based on the repeat mode of the player,
     * -1 past the end without repeat and -2 for an empty playlist
     */
    public synchronized int getNextIndex() {
        if (items.isEmpty()) {
            return -2;
        }
        final MediaFileEntry currentEntry = currentItem;
        if (currentEntry == null) {
            // Start playing the first item.
            return 0;
        }
        // indexOf compares with equals. With three items and the current one at index 2,
        // REPEAT_OFF gives -1, REPEAT_ALL gives 0 and REPEAT_ONE gives 2. A current item no longer
        // in the list gives 0 under REPEAT_ALL and -1 otherwise, even under REPEAT_ONE.
        final int index = items.indexOf(currentEntry);
        if (index < 0) {
            return repeatMode == REPEAT_ALL ? 0 : -1;
        }
        if (repeatMode == REPEAT_ONE) {
            return index;
        }
        if (index != items.size() - 1) {
            return index + 1;
        }
        return repeatMode == REPEAT_ALL ? 0 : -1;
    }

    /**
     * prepared is not checked, so this is already true while an item is still preparing.
     */
    public boolean isPlaying() {
        return currentItem != null && !paused;
    }

    /**
     * onStarted doubles as the queue-changed signal; the list is also pushed to the application's
     * ready sink when one is set.
     */
    public void notifyQueueChanged() {
        for (TransferCallback c : callbacks) {
            c.onStarted();
        }
        final FileIndexSink sink = application.ready;
        if (sink != null) {
            sink.setFiles(items);
        }
    }

    /**
     * This does nothing if no player exists yet or it is not prepared. Callbacks are sent
     * onCompleted as the pause signal.
     */
    public void pause() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.pause();
            paused = true;
            for (TransferCallback c : callbacks) {
                c.onCompleted();
            }
        }
    }

    /**
     * The index must lie within items, or get throws IndexOutOfBoundsException.
     */
    public void playAt(int index) {
        playItem(items.get(index));
    }

    /** Plays the given entry unless it is already the current one */
    public void playItem(MediaFileEntry item) {
        Objects.toString(item);
        // Compared by identity, so choosing the item that is already current neither restarts nor
        // re-prepares it. playNext under REPEAT_ONE therefore leaves the track as it is.
        if (item != currentItem) {
            // stopPlayback resets the player to the idle state that setDataSource needs, and
            // clears currentItem, so the new item is assigned only afterwards.
            stopPlayback(false);
            currentItem = item;
            for (TransferCallback c : callbacks) {
                c.onItemReady(currentItem);
            }
            // Local files, content URIs and, from API 23, read channels are fed to the player
            // directly. Other files on older releases stream from a URL built by the application,
            // so a local receiver for "socketServerStopped" is registered once, and playback waits
            // through importCallback while the application is not ready.
            if (item.file instanceof LocalFileHandle || item.file instanceof UriDescriptorSource ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startPlayback();
            } else {
                if (serverStopReceiver == null) {
                    final IntentFilter filter = new IntentFilter("socketServerStopped");
                    serverStopReceiver = new PlaybackReceiver(this, 2);
                    LocalBroadcastManager.getInstance(application).registerReceiver(serverStopReceiver, filter);
                }
                if (application.isReady()) {
                    startPlayback();
                } else {
                    application.runWhenReady(importCallback);
                }
            }
        }
    }

    /**
     * Creates the {@link MediaPlayer} if needed and prepares it for the current item.
     */
    public void startPlayback() {
        // A null current item, for example after a stop, only tears state down.
        final MediaFileEntry item = currentItem;
        if (item == null) {
            stopPlayback(false);
            return;
        }
        MediaPlayer player = mediaPlayer;
        if (player == null) {
            // The completion listener is not set here; onPrepared attaches it and stopPlayback
            // detaches it.
            player = mediaPlayer = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            // Announces the new player's audio session id so audio effect controls can attach to
            // it; this is sent once per created player.
            Intent intent = new Intent("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION");
            intent.putExtra("android.media.extra.CONTENT_TYPE", 0);
            intent.putExtra("android.media.extra.PACKAGE_NAME", application.getPackageName());
            intent.putExtra("android.media.extra.AUDIO_SESSION", player.getAudioSessionId());
            application.sendBroadcast(intent);
        }
        try {
            // Cleared before the source is set, so pause and playPrevious leave the player alone
            // until onPrepared sets it again.
            prepared = false;
            // Uses the same source order as the check in playItem, ending with the application's
            // URL for older releases.
            if (item.file instanceof LocalFileHandle) {
                player.setDataSource(item.file.getPath());
            } else if (item.file instanceof UriDescriptorSource) {
                final UriDescriptorSource handle = (UriDescriptorSource) item.file;
                player.setDataSource(application, handle.getUri());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FileChannel channel = item.file.openReadChannel();
                player.setDataSource(new FileChannelDataSource(channel));
            }
            else {
                player.setDataSource(application.buildPlayUrl(item));
            }
            // Returns at once; onPrepared or onError follows.
            player.prepareAsync();
        } catch (Exception exception) {
            for (TransferCallback c : callbacks) {
                c.onFailed(exception);
            }
        }
    }

    /** Sets the {@link MediaPlayer} state to playing */
    public void resumePlayback() {
        // mediaPlayer must exist here. Callers reach this from onPrepared or, through
        // togglePlayPause, when paused is set.
        final CopyOnWriteArrayList<TransferCallback> callbacks = this.callbacks;
        final MediaNotifier notifier = this.notifier;
        // The notifier is added at most once; stopPlayback(true) and a lost file system remove it
        // again.
        if (!callbacks.contains(notifier)) {
            callbacks.add(notifier);
        }
        application.getFileSystemManager().addListener(this);
        // Focus is requested only when it is not held, and the result goes straight to the
        // notifier so it reacts at once.
        if (audioFocusState < 1) {
            audioFocusState = audioManager.requestAudioFocus(
                    notifier, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            notifier.onAudioFocusChange(audioFocusState);
        }
        mediaPlayer.start();
        paused = false;
        // onCancelled is the resume signal, pairing with onCompleted for pause.
        for (TransferCallback callback : callbacks) {
            callback.onCancelled();
        }
    }

    public void playNext() {
        // -1 (end of list without repeat) still wraps to the first item; -2 (empty list) does
        // nothing.
        int nextIndex = getNextIndex();
        if (nextIndex == -1) {
            playAt(0);
        } else if (nextIndex >= 0) {
            playAt(nextIndex);
        }
    }

    public void togglePlayPause() {
        // A preparing item counts as playing and pause ignores an unprepared player, so a press
        // during preparation has no effect.
        if (paused) {
            resumePlayback();
        } else if (isPlaying()) {
            pause();
        } else if (!items.isEmpty()) {
            // Nothing is playing; start with the first item.
            playAt(0);
        }
    }

    /**
     * Returns to the beginning of the track if more than 5 seconds have elapsed,
     * otherwise plays the previous item
     */
    public void playPrevious() {
        if (!items.isEmpty()) {
            int position = 0;
            // The position is read only from a prepared player; an IllegalStateException leaves it
            // at 0, so the method steps back a track.
            if (isPlaying()
                    && mediaPlayer != null
                    && prepared) {
                try {
                    position = mediaPlayer.getCurrentPosition();
                } catch (IllegalStateException ignored) {
                }
            }
            // mediaPlayer is non-null here, because a position above 5000 ms could only come from
            // it.
            if (position > 5000) {
                mediaPlayer.seekTo(0);
                return;
            }

            // From index 0 the decrement gives -1, which wraps to the last item. A current item
            // missing from the list is treated as index 0 and also lands on the last item.
            int previousIndex = items.indexOf(currentItem);
            if (previousIndex == -1) {
                previousIndex = 0;
            }
            previousIndex--;
            if (previousIndex < 0) {
                previousIndex = items.size() - 1;
            }
            playAt(previousIndex);
        }
    }

    /** Pending cover image load */
    public ComputableTask pendingTask;

    @Override
    public void onFileSystemChanged(int reason, IFileSystem system) {
        // Only the loss of the file system (null) is handled. The playlist is emptied, playback
        // fully stopped and each playback registration undone before listeners hear about the
        // empty queue.
        if (system == null) {
            items.clear();
            stopPlayback(true);
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, so ignoring it makes the call harmless when nothing was registered.
                application.unregisterReceiver(noisyReceiver);
            } catch (IllegalArgumentException ignore) {
            }
            application.getFileSystemManager().removeListener(this);
            final MediaNotifier notifier = this.notifier;
            final PlaybackController controller = notifier.player;
            controller.audioManager.abandonAudioFocus(controller.notifier);
            // The session is deactivated before release, and the field is then cleared.
            final MediaSession session = notifier.mediaSession;
            if (session != null) {
                session.setActive(false);
                notifier.mediaSession.release();
                notifier.mediaSession = null;
            }
            callbacks.remove(notifier);
            notifyQueueChanged();
        }
    }

    /**
     * Stops playback and clears the {@link #currentItem}
     *
     * @param release true to also notify the callbacks, unregister the session receiver
     *                and remove the notification
     */
    public void stopPlayback(boolean release) {
        final MediaPlayer player = mediaPlayer;
        final CopyOnWriteArrayList<TransferCallback> callbacks = this.callbacks;
        // Player fields, including currentItem, are reset only when a player exists; with no
        // player, currentItem keeps its value.
        if (player != null) {
            // Detached here and re-attached only in onPrepared.
            player.setOnCompletionListener(null);
            player.stop();
            prepared = false;
            player.reset();
            currentItem = null;
            paused = false;
            if (release) {
                for (TransferCallback c : callbacks) {
                    c.onRetried();
                }
            }
        }
        // The local receiver is removed on every stop, so playItem registers it again when the
        // next item needs the server.
        if (serverStopReceiver != null) {
            LocalBroadcastManager.getInstance(application).unregisterReceiver(serverStopReceiver);
            serverStopReceiver = null;
        }
        if (release) {
            try {
                application.unregisterReceiver(sessionReceiver);
            } catch (IllegalArgumentException ignore) {
            }
            try {
                application.unregisterReceiver(noisyReceiver);
            } catch (IllegalArgumentException ignore) {
            }
            callbacks.remove(notifier);
            final NotificationManager notificationManager = (NotificationManager)
                    application.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            // Cancels the notification posted under id 2.
            notificationManager.cancel(2);
        }
    }

    /* *
        ComputableTask callbacks
     */

    @Override
    public void onTaskDone(ComputableTask task) {
        // The cast assumes only BitmapLoader tasks report here. Rethrowing the task's exception
        // sends a failed load and a bad result cast down one logging path; pendingTask is cleared
        // either way.
        final BitmapLoader loader = (BitmapLoader) task.callable;
        try {
            Exception exception = task.exception;
            if (exception != null) {
                throw exception;
            }
            Bitmap bitmap = (Bitmap) task.result;
            notifier.updateMetadata(loader.request, bitmap);
        } catch (Exception e) {
            LogUtil.appendRecord(Level.WARNING, loader.getClass().getSimpleName(), "Failed", e);
        }
        pendingTask = null;
    }

    /* *
        MediaPlayer callbacks
    */

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // When the next entry is the current one (REPEAT_ONE, or REPEAT_ALL with one item), start
        // on a completed player replays it from the beginning without re-preparing. Otherwise the
        // player is reset and playAt prepares the new entry.
        final int nextIndex = getNextIndex();
        if (nextIndex >= 0) {
            final MediaFileEntry entry = items.get(nextIndex);
            if (entry == currentItem) {
                mp.start();
            } else {
                prepared = false;
                mp.reset();
                playAt(nextIndex);
            }
        } else {
            // Reached past the end without repeat, or with an empty list: a full, releasing stop.
            stopPlayback(true);
            try {
                application.unregisterReceiver(noisyReceiver);
            } catch (IllegalArgumentException ignore) {
            }
        }
    }

    /** Callback when a media error occurs */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.log(Level.WARNING, "MediaPlayer.onError() " + what + " " + extra);
        // After a server-died error the player is released and dropped, so startPlayback or
        // playNext builds a new one. Example: three items, REPEAT_OFF, current at index 2. The
        // next index -1 becomes 0, item 0 differs from the current one, and playNext plays item 0.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            mp.release();
            mediaPlayer = null;
            int nextIndex = getNextIndex();
            // playNext wraps -1 to the first item
            if (nextIndex == -1) nextIndex = 0;
            if (nextIndex >= 0 && items.get(nextIndex) == currentItem) {
                startPlayback();
            } else {
                playNext();
            }
        } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED ||
                extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED ||
                extra == Integer.MIN_VALUE) {
            // Malformed, unsupported or system error. Try the next one.
            playNext();
        }
        // Every error is also reported to callbacks. Returning true marks it handled, so
        // MediaPlayer does not go on to call onCompletion.
        final IOException e = new IOException("Player Error " + what + ": " + extra);
        for (TransferCallback c : callbacks) {
            c.onFailed(e);
        }
        return true;
    }

    /**
     * Starts playback of {@link #currentItem}.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set first so that resumePlayback's start and later position reads are allowed.
        prepared = true;
        resumePlayback();
        MediaFileEntry item = currentItem;
        if (item != null) {
            // Attached only once the item is prepared; stopPlayback detaches it.
            mediaPlayer.setOnCompletionListener(this);
            // Replace any pending cover load with one for the current item
            final PlaybackController controller = notifier.player;
            final ComputableTask previousTask = controller.pendingTask;
            // The old task is cancelled both on itself and in the executor queue, before a
            // BitmapLoader for the new item is submitted with this controller as callback.
            if (previousTask != null) {
                final TaskExecutor queue = TaskExecutor.getInstance();
                previousTask.cancelInternal(true);
                queue.cancelTask(previousTask);
            }
            controller.pendingTask = TaskExecutor.getInstance()
                    .submitCallable(new BitmapLoader(controller, item), (byte) 16, controller);
        }
        // Registered on each prepare so ACTION_AUDIO_BECOMING_NOISY, sent for example when
        // headphones are unplugged, reaches noisyReceiver. stopPlayback(true), onCompletion and a
        // lost file system unregister it.
        IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        application.registerReceiver(noisyReceiver, noisyFilter);
    }

    public final PlaybackReceiver noisyReceiver = new PlaybackReceiver(this, 0);

    /**
     * Non-null only while registered with LocalBroadcastManager; playItem sets it and stopPlayback
     * clears it.
     */
    public PlaybackReceiver serverStopReceiver;
    /**
     * Unregistered on a releasing stop.
     */
    public final PlaybackReceiver sessionReceiver = new PlaybackReceiver(this, 1);
}
