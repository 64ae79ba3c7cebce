/*
 * Keeps a media-style notification and a MediaSession in step with the PlaybackController's
 * current item and state. updateNotification builds the notification with previous, play/pause and
 * next actions. It registers the player's receiver for those three broadcasts, posts the
 * notification under id 2 and, unless given Integer.MIN_VALUE, pushes a PlaybackState to the
 * session. updateMetadata puts the title, artist, album, track and duration on the session, takes
 * over the new album art and redraws the notification. The session is created lazily and is made
 * active when audio focus is gained.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.media.metadata.MediaFileEntry;
import com.lanmebex.nexususb.importer.R;

public final class MediaNotifier extends PlayerControllerBase {
    /**
     * Receives media button and transport control calls once attached in ensureMediaSession.
     */
    public final MediaButtonCallback sessionCallback = new MediaButtonCallback(this);
    /**
     * Reused across updates from Android N on; on older versions a new builder is made on each
     * call.
     */
    public Notification.Builder notificationBuilder;
    /**
     * Null until ensureMediaSession runs.
     */
    public transient MediaSession mediaSession;
    /**
     * Owned here: updateMetadata recycles it when new art replaces it.
     */
    public Bitmap albumArt;

    public MediaNotifier(PlaybackController player) {
        super(player);
    }

    @Override
    public final synchronized void updateNotification(final int state) {
        final Context context = this.context;
        final NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With no current item, notification 2 is removed and neither the notification nor the
        // session state is touched.
        if (player.currentItem == null) {
            nm.cancel(2);
            return;
        }
        final MediaSession session = ensureMediaSession();
        final int id;
        final int altId;
        // icons[0] goes on the play/pause button and icons[1] is the small icon; e.g. while
        // playing, the button shows pause and the status bar shows play.
        if (player.isPlaying()) {
            id = android.R.drawable.ic_media_pause;
            altId = android.R.drawable.ic_media_play;
        } else {
            id = android.R.drawable.ic_media_play;
            altId = android.R.drawable.ic_media_pause;
        }
        final int[] icons = new int[]{id, altId};

        final Notification.Builder builder;
        // Below N a fresh builder is used each time, since addAction appends and a reused builder
        // would pile up buttons.
        if (notificationBuilder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder = notificationBuilder;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created once and kept on the player; its low importance keeps it
                // quiet.
                if (player.notificationChannel == null) {
                    player.notificationChannel = new android.app.NotificationChannel("audioPlayer",
                            context.getString(R.string.notificationChannelAudioPlayer),
                            NotificationManager.IMPORTANCE_LOW);
                    // The player's notification makes no sound of its own.
                    player.notificationChannel.setSound(null, null);
                    nm.createNotificationChannel(player.notificationChannel);
                }
                notificationBuilder = new Notification.Builder(context, player.notificationChannel.getId());
            } else {
                notificationBuilder = new Notification.Builder(context);
            }
            builder = notificationBuilder;
        }

        // Main Intent
        final PendingIntent contentIntent;
        // A tap opens the app's launch activity; without one, the notification has no content
        // intent.
        final Intent main = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (main != null) {
            contentIntent = PendingIntent.getActivity(context, 0, main,
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = null;
        }
        builder.setContentIntent(contentIntent)
               .setSmallIcon(icons[1]);

        // Action Buttons
        final int playId = player.isPlaying() ? R.string.pause : R.string.play;
        final Notification.Action[] actions = new Notification.Action[]{
                createAction(android.R.drawable.ic_media_previous,
                        context.getString(R.string.previous),
                        "com.lorsalor.audioPlayer.PREVIOUS"),
                createAction(icons[0], context.getString(playId),
                        "com.lorsalor.audioPlayer.PLAY"),
                createAction(android.R.drawable.ic_media_next,
                        context.getString(R.string.next), "com.lorsalor.audioPlayer.NEXT")
        };

        // setActions replaces the whole list, while older versions only have addAction, which
        // appends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setActions(actions);
        } else {
            for (final Notification.Action a : actions) {
                builder.addAction(a);
            }
        }
        builder.setStyle(new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));
        final MediaFileEntry titleEntry = player.currentItem;
        String title;
        if (titleEntry != null) {
            title = titleEntry.getTitle();
            // A null title shows the unknown string.
            if (title == null) {
                title = player.application.getString(R.string.unknown);
            }
        } else {
            title = "";
        }
        builder.setContentTitle(title);
        final MediaFileEntry textEntry = player.currentItem;
        String text;
        if (textEntry != null) {
            // The content text is the item's subtype, with the same fallback.
            text = textEntry.getSubtype();
            if (text == null) {
                text = player.application.getString(R.string.unknown);
            }
        } else {
            text = "";
        }
        builder.setContentText(text);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setShowWhen(false);
        builder.setLargeIcon(albumArt);

        final IntentFilter filter = new IntentFilter("com.lorsalor.audioPlayer.PLAY");
        filter.addAction("com.lorsalor.audioPlayer.NEXT");
        filter.addAction("com.lorsalor.audioPlayer.PREVIOUS");
        // Unregistering first keeps the receiver registered only once; the first call throws
        // IllegalArgumentException, which is expected.
        try {
            player.application.unregisterReceiver(player.sessionReceiver);
        } catch (IllegalArgumentException ignore) {
            // Not registered yet
        }
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching the receiver.
        androidx.core.content.ContextCompat.registerReceiver(player.application, player.sessionReceiver, filter,
                androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);
        nm.notify(2, builder.build());

        // Integer.MIN_VALUE means redraw only, as updateMetadata asks, leaving the session's
        // playback state as it was.
        if (state != Integer.MIN_VALUE) {
            final PlaybackState.Builder pb = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY
                            | PlaybackState.ACTION_PLAY_PAUSE
                            | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID);
            int pos = 0;
            final MediaPlayer mp = player.mediaPlayer;
            // Position is read only once the player is prepared; otherwise 0 is reported.
            if (mp != null && player.prepared) {
                try {
                    pos = mp.getCurrentPosition();
                } catch (IllegalStateException ignore) {
                    // Invalid player state, keep position 0
                }
            }
            // A speed of 1 with the current elapsed time lets the session advance the position by
            // itself.
            pb.setState(state, pos,
                    1, SystemClock.elapsedRealtime());
            mediaSession.setPlaybackState(pb.build());
        }
    }

    public final MediaSession ensureMediaSession() {
        MediaSession session = mediaSession;
        if (session == null) {
            // Created once; its callbacks run on the main thread through the handler.
            session = new MediaSession(context, "NMI");
            mediaSession = session;
            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            final Handler handler = new Handler(Looper.getMainLooper());
            session.setCallback(sessionCallback, handler);
        }
        return session;
    }

    public final Notification.Action createAction(final int icon,
                                                  final String title, final String intentAction) {
        final Intent intent = new Intent(intentAction);
        final Context context = this.context;
        // All three actions share request code 0, but intents that differ in action still give
        // distinct PendingIntents.
        final PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(icon, title, pending).build();
    }

    public final synchronized void updateMetadata(final MediaFileEntry item, final Bitmap albumArt) {
        final MediaMetadata.Builder metaData = new MediaMetadata.Builder();
        // The major type serves as artist and album artist, the subtype as album, the flags as
        // track number and the count as duration.
        final String artist = item.getMajorType();
        metaData.putString(MediaMetadata.METADATA_KEY_TITLE, item.getTitle());
        metaData.putString(MediaMetadata.METADATA_KEY_ARTIST, artist);
        // The artist doubles as album artist
        metaData.putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, artist);
        metaData.putString(MediaMetadata.METADATA_KEY_ALBUM, item.getSubtype());
        final int trackNumber = item.getFlags();
        // A track number or duration of zero or less is left out.
        if (trackNumber > 0) {
            metaData.putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, trackNumber);
        }
        final long duration = item.getCount();
        if (duration > 0) {
            metaData.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
        }
        if (albumArt != null) {
            metaData.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, albumArt);
        }
        final MediaSession ms = mediaSession;
        if (ms != null) {
            ms.setMetadata(metaData.build());
        }
        // The old art is recycled first. The new art is kept only when a session exists; otherwise
        // it is recycled at once, since nothing would show it.
        final Bitmap a = this.albumArt;
        if (a != null) {
            this.albumArt = null;
            a.recycle();
        }
        if (ms == null) {
            if (albumArt != null) {
                albumArt.recycle();
            }
        } else {
            this.albumArt = albumArt;
            // Redraws with the new art without changing the session's playback state.
            updateNotification(Integer.MIN_VALUE);
        }
    }

    @Override
    public final void onAudioFocusChange(final int focusChange) {
        // The base class handles volume restore, ducking or pausing first.
        super.onAudioFocusChange(focusChange);
        player.audioFocusState = focusChange;
        // A positive focus change is a gain, so the session is created if needed and activated.
        if (focusChange > 0) {
            ensureMediaSession();
            mediaSession.setActive(true);
        }
    }
}
