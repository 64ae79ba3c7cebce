/*
 * A fragment that lists audio tracks for one of five modes (all audio or a folder, two kinds of
 * tag grouping, a playlist file, or the current play queue) and drives a shared PlaybackController
 * from a sliding transport bar. onCreateView reads the mode and document path, picks the list
 * source and builds the title, and the base class shows the items through a sorted adapter.
 * Tapping a row goes through playTrack, which may replace the controller's queue with the listed
 * items before playing. The fragment registers itself as a controller callback in onResume and
 * unregisters in onPause, so transport updates reach it only while resumed.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.batch.AlbumTrackComparator;
import app.batch.FileSystemViewModel;
import app.batch.ObservableListViewModel;
import app.batch.PathComparator;
import app.batch.PlaylistLoader;
import app.batch.TrackNumberComparator;
import app.batch.TrackSortComparator;
import app.batch.ViewModelFactory2;
import app.media.metadata.MediaEntry;
import app.media.metadata.MediaFileEntry;
import app.sort.NameIgnoreCaseComparator;
import com.lorsalor.explorer.UsbExplorerActivity;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;
import com.lanmebex.nexususb.importer.R;
import media.metadata.FileTypeDetector;
import compare.IndexedComparator;
import r2.SeekListener;
import s5.ErrorReporter;
import u5.TrackFilter;
import ui.photo.FastScrollerDecor;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioFragment extends BaseBrowseFragment<MediaFileEntry> implements TransferCallback {
    /**
     * Sort keys offered per mode, one row for each of modes 0 to 2; getComparator maps each key to
     * a comparator, and getSortColumns uses row 0 for modes 3 and 4.
     */
    public static final int[][] sortKeysByMode = {
            {202, 203, 201, 1},
            {200, 202, 1},
            {201, 202, 1}
    };
    /**
     * Lets the transport bar be measured before layout, at up to 4096 pixels each way, so its
     * height is known when onCreateView slides it off screen.
     */
    public static final int AT_MOST_SPEC = View.MeasureSpec.makeMeasureSpec(4096, View.MeasureSpec.AT_MOST);
    /**
     * Bound to the looper of the thread that creates the fragment; onPause removes refreshRunnable
     * from it.
     */
    public final Handler handler = new Handler();
    /**
     * Run at once when playback is going in onResume and after onCancelled, and removed from the
     * handler in onPause.
     */
    public final Runnable refreshRunnable = new androidx.activity.k_2(18, this);
    public final SeekBar.OnSeekBarChangeListener seekListener = new SeekListener(1, this);
    public TextView title;
    public ViewGroup content;
    public ViewGroup transport;
    public ImageButton pauseButton;
    public Drawable playIcon;
    public Drawable pauseIcon;
    public TextView primaryText;
    public TextView secondaryText;
    public AudioTrackHolder artwork;
    public SeekBar seekBar;
    public TextView currentTime;
    public TextView durationText;
    public ViewGroup transportExtended;
    public ImageButton shuffleButton;
    public ImageButton repeatButton;
    /**
     * The three icons below are mutated copies, so the colour filters set on them change only
     * these buttons.
     */
    public androidx.vectordrawable.graphics.drawable.VectorDrawableCompat shuffleIcon;
    public androidx.vectordrawable.graphics.drawable.VectorDrawableCompat repeatIcon;
    public androidx.vectordrawable.graphics.drawable.VectorDrawableCompat repeatOneIcon;
    /**
     * Set only in modes 1 and 2 from the path's tag segments; onStart applies it to the list and
     * onStop clears it.
     */
    public TrackFilter sourceFilter;
    public PorterDuffColorFilter accentFilter;
    /**
     * The controller instance shared across the app; its queue, current item, shuffle flag and
     * repeat mode drive the transport bar.
     */
    public PlaybackController player;
    /** True while the user drags the seek bar; the position refresh then leaves the bar alone. */
    public boolean seeking;
    /**
     * Source of the listed tracks; it stays null when no volume view model is available, which is
     * why onStart and onStop check it.
     */
    public ObservableListViewModel playlist;
    /**
     * Read from the arguments in onCreateView: 0 all audio or a folder, 1 and 2 tag groupings, 3 a
     * playlist file, 4 the play queue.
     */
    public int mode;
    public boolean dirty;
    /**
     * 0 hides the transport bar, 1 shows it without the extended row, and 2 shows it in full; see
     * setTransportState.
     */
    public int transportState;

    /**
     * The capacity of 4 only sizes the Bundle; both keys are read back in onCreateView, and resume
     * removes documentPath once it has used it.
     */
    public static AudioFragment newInstance(int mode, String docPath) {
        AudioFragment f = new AudioFragment();
        Bundle args = new Bundle(4);
        args.putString("documentPath", docPath);
        args.putInt("mode", mode);
        f.setArguments(args);
        return f;
    }

    @Override
    public void selectItem(int position, MediaEntry item) {
        // Tapping a row plays that track or resumes it if it is the paused current item.
        playTrack((MediaFileEntry) item);
    }

    @Override
    public ObservableListViewModel getViewModel() {
        return playlist;
    }

    @Override
    public void resume() {
        // In mode 0 the document path is taken once and removed from the arguments, so a later
        // resume does not restart the same track.
        scheduleRefresh(false);
        if (mode == 0) {
            Bundle args = getArguments();
            String path;
            if (args == null) {
                path = null;
            } else {
                path = args.getString("documentPath");
                args.remove("documentPath");
            }
            if (path != null) {
                try {
                    final storage.file.FileNode node = ((NexusUsbApplication) getContext().getApplicationContext())
                            .getFileSystemManager().resolveFile(path);
                    // Matches list entries by their file node, not by path string, so the resolved
                    // node is compared with each entry's file.
                    app.log.Filter document = item -> node.equals(((MediaEntry) item).file);
                    ObservableListViewModel model = playlist;
                    Object found = null;
                    // The index lookup and the get run under the items lock, so the list cannot
                    // change between finding the index and reading the entry.
                    synchronized (model.items) {
                        int index = model.indexOfItem(document);
                        if (index >= 0) {
                            found = model.items.get(index);
                        }
                    }
                    MediaFileEntry song = (MediaFileEntry) found;
                    if (song != null) {
                        // The adapter is sorted, so the row position is looked up separately from
                        // the model index; if the entry is not shown there is no scroll, but it
                        // still plays.
                        int position = adapter.indexOf(song);
                        if (position >= 0) recyclerView.scrollToPosition(position);
                        playTrack(song);
                    }
                } catch (FileNotFoundException e) {
                    // nothing to open
                }
            }
        }
    }

    @Override
    public void onRetried() {
        // View.post queues the icon change on the button's message queue instead of setting it
        // directly from the callback.
        pauseButton.post(new DrawableSetter(this, 1));
    }

    @Override
    public void onCompleted() {
        pauseButton.post(new DrawableSetter(this, 0));
    }

    @Override
    public void onCancelled() {
        pauseButton.setImageDrawable(pauseIcon);
        // The duration comes from the media player in milliseconds, and the seek bar counts whole
        // seconds, e.g. 215500 ms gives a maximum of 215; zero or no player clears the duration
        // text.
        MediaPlayer mp = player.mediaPlayer;
        int duration = mp == null ? 0 : mp.getDuration();
        if (duration <= 0) {
            durationText.setText(null);
        } else {
            seekBar.setMax(duration / 1000);
            durationText.setText(com.google.android.gms.internal.measurement.o3_2.s(duration));
        }
        refreshRunnable.run();
    }

    @Override
    public void onFailed(Exception exception) {
        Object[] arr = new Object[1];
        // The localized play label is passed as the single format argument of the failed message.
        arr[0] = this.getString(R.string.play);
        logError(getResources().getString(R.string.failed, arr), exception);
    }

    @Override
    public void onStarted() {
    }

    @Override
    public String getTitle2() {
        // Gives a per-mode key prefix, e.g. mode 3 yields "audio_3_".
        return "audio_" + mode + "_";
    }

    @Override
    public int getCount() {
        // Default sort key per mode, the same as the first entry of that mode's row in
        // sortKeysByMode: 202 path order for mode 0, 200 track number for mode 1, and 201 for
        // every other mode.
        int sort;
        switch (mode) {
            case 0:
                sort = 202;
                break;
            case 1:
                sort = 200;
                break;
            default:
                sort = 201;
        }
        return sort;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_audio;
    }

    @Override
    public byte getDefaultViewType() {
        return 0;
    }

    @Override
    public int[] getSortColumns() {
        // Modes past the table, 3 and 4, fall back to the row for mode 0.
        return mode < sortKeysByMode.length ? sortKeysByMode[mode] : sortKeysByMode[0];
    }

    @Override
    public boolean onCreateActionMode(androidx.appcompat.view.ActionMode actionMode, Menu menu) {
        // Adds the add-to-playlist action to the selection menu; returning true keeps the action
        // mode open.
        super.onCreateActionMode(actionMode, menu);
        Activity activity = getActivity();
        if (activity != null) {
            activity.getMenuInflater().inflate(R.menu.menu_playlist, menu);
            menu.findItem(R.id.menuAddToPlayList).setIcon(androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_playlist_add_white_24dp, null));
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters so the controller stops calling a fragment whose views may no longer be
        // shown.
        player.callbacks.remove(this);
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        CopyOnWriteArrayList listeners = player.callbacks;
        // CopyOnWriteArrayList accepts duplicates, so the check keeps a second resume from
        // registering twice.
        if (!listeners.contains(this)) {
            listeners.add(this);
        }
        // The controller may have moved on while the fragment was paused, so the bar is synced to
        // its current item, or hidden if there is none.
        MediaFileEntry ready = player.currentItem;
        if (ready == null) {
            setTransportState(0);
        } else {
            onItemReady(ready);
        }
        if (player.isPlaying()) {
            refreshRunnable.run();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (playlist != null) {
            // The tag filter is in force only while the fragment is started; for modes other than
            // 1 and 2 sourceFilter is null, so this clears any filter.
            playlist.setFilter(sourceFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlist != null) {
            playlist.setFilter(null);
        }
    }

    @Override
    public Comparator getComparator(int sort) {
        // Keys follow sortKeysByMode and getCount: 1 name ignoring case, 200 track number, 201
        // track sort, 202 path, 203 album then track; any other key gives null.
        Object cmp;
        switch (sort) {
            case 1:
                cmp = NameIgnoreCaseComparator.INSTANCE;
                break;
            case 200:
                cmp = TrackNumberComparator.INSTANCE;
                break;
            case 201:
                cmp = TrackSortComparator.INSTANCE;
                break;
            case 202:
                cmp = PathComparator.INSTANCE;
                break;
            case 203:
                cmp = AlbumTrackComparator.INSTANCE;
                break;
            default:
                cmp = null;
                break;
        }
        return cmp == null ? null : new IndexedComparator(4, (Comparator) cmp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UsbExplorerActivity activity = (UsbExplorerActivity) getActivity();
        NexusUsbImporterApplication ui = (NexusUsbImporterApplication) activity.getApplication();
        Resources res = getResources();
        // The accent tint marks shuffle on, repeat-all and repeat-one.
        accentFilter = new PorterDuffColorFilter(res.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        player = PlaybackController.getInstance(ui);
        playIcon = res.getDrawable(R.drawable.ic_play_arrow_white_48dp);
        pauseIcon = res.getDrawable(R.drawable.ic_pause_white_48dp);

        View view = super.onCreateView(inflater, container, savedInstanceState);
        title = view.findViewById(R.id.title);
        content = view.findViewById(R.id.content);
        transport = view.findViewById(R.id.transport);
        pauseButton = view.findViewById(R.id.pause);
        pauseButton.setImageDrawable(pauseIcon);
        pauseButton.setOnClickListener(new ControlClickListener2(this, 0));
        ImageButton nextButton = view.findViewById(R.id.next);
        nextButton.setOnClickListener(new ControlClickListener2(this, 1));
        primaryText = view.findViewById(R.id.text_primary);
        secondaryText = view.findViewById(R.id.text_secondary);
        seekBar = view.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(seekListener);
        currentTime = view.findViewById(R.id.current);
        durationText = view.findViewById(R.id.duration);
        artwork = new AudioTrackHolder(this, view, (com.lorsalor.widget.BitmapView) view.findViewById(R.id.image));

        view.findViewById(R.id.hotspot).setOnClickListener(new ControlClickListener2(this, 2));
        transportExtended = transport.findViewById(R.id.transportExtended);
        ImageButton priorButton = view.findViewById(R.id.prior);
        priorButton.setOnClickListener(new ControlClickListener2(this, 3));
        androidx.vectordrawable.graphics.drawable.VectorDrawableCompat icon = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(res, R.drawable.ic_shuffle_white_48dp, null);
        icon.mutate();
        shuffleIcon = icon;
        shuffleButton = view.findViewById(R.id.shuffle);
        shuffleButton.setImageDrawable(shuffleIcon);
        shuffleButton.setOnClickListener(new ControlClickListener2(this, 4));
        // The shuffle icon starts tinted if the controller is already shuffling, since the
        // controller outlives this view.
        if (player.shuffled) {
            shuffleIcon.setColorFilter(accentFilter);
        } else {
            shuffleIcon.setColorFilter(null);
        }
        shuffleButton.invalidate();
        repeatButton = view.findViewById(R.id.repeat);

        icon = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(res, R.drawable.ic_repeat_white_48dp, null);
        icon.mutate();
        repeatIcon = icon;
        icon = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(res, R.drawable.ic_repeat_one_white_48dp, null);
        icon.mutate();
        repeatOneIcon = icon;
        repeatOneIcon.setColorFilter(accentFilter);
        repeatButton.setOnClickListener(new ControlClickListener2(this, 5));
        updateRepeatIcon();

        // The first path segment is dropped before the title is built, so only the segments after
        // it count.
        mode = getArguments().getInt("mode");
        Bundle args = getArguments();
        String path = args != null ? args.getString("documentPath") : null;
        List<String> segments = path == null ? Collections.<String>emptyList() : Uri.parse(path).getPathSegments();
        if (!segments.isEmpty()) {
            segments = segments.subList(1, segments.size());
        }
        String txt = null;
        // Worked examples: mode 0 with "/v/Music/Rock" keeps [Music, Rock] and shows "Music", one
        // segment shows "/", and none shows the all-audio label. Mode 1 with "/t/Artist/Album"
        // shows "Album - Artist", "*" as the first segment shows the multiple label, and
        // "!UNKNOWN!" shows the unknown label.
        switch (mode) {
            case 0:
                int parts = segments.size();
                txt = parts == 0 ? getString(R.string.allAudio) : parts == 1 ? "/" : segments.get(segments.size() - 2);
                break;
            case 1:
                if (segments.size() == 2) {
                    txt = ("!UNKNOWN!".equals(segments.get(1)) ? getString(R.string.unknown) : segments.get(1)) + " - ";
                    String first = "!UNKNOWN!".equals(segments.get(0)) ? getString(R.string.unknown) : segments.get(0);
                    txt += "*".equals(first) ? getString(R.string.multiple) : first;
                } else {
                    txt = "!UNKNOWN!".equals(segments.get(0)) ? getString(R.string.unknown) : segments.get(0);
                }
                break;
            case 2:
                txt = "!UNKNOWN!".equals(segments.get(0)) ? getString(R.string.unknown) : segments.get(0);
                break;
            case 3:
                // Mode 3 titles the screen with the base name of the playlist file, the last path
                // segment.
                txt = FileTypeDetector.getBaseName(segments.get(segments.size() - 1));
                break;
            case 4:
                txt = getString(R.string.nowPlaying);
                break;
        }
        title.setText(txt);

        adapter = new SortedItemAdapter(viewPresenter = new FileListAdapter2(this, mode));
        adapter.setIdSource(new ErrorReporter(5));
        recyclerView.setAdapter(adapter);
        FastScrollerDecor.attach(recyclerView);

        // Choose the list source by mode: a playlist loader, the play queue, or the volume's
        // file-system model.
        int index = getFsIndex();
        switch (mode) {
            case 3:
                NexusUsbApplication app = activity.getApp();
                ViewModelFactory2 playListViewModelFactory = new ViewModelFactory2(app, path, 2);
                // Keyed by path, so each playlist gets its own loader scoped to the activity and
                // kept across view recreation.
                playlist = new androidx.lifecycle.ViewModelProvider(activity, playListViewModelFactory).get("playList:" + path, PlaylistLoader.class);
                break;
            case 4:
                // Mode 4 lists an unmodifiable view of the controller's queue, marked finished
                // right away since there is nothing to load.
                playlist = new ObservableListViewModel(ui);
                playlist.onPlaylistsReady(Collections.unmodifiableList(player.items));
                playlist.onFinished();
                break;
            default:
                FileSystemViewModel fsModel = activity.getVolumeViewModel((byte) 4, index);
                playlist = fsModel;
                if (fsModel != null) {
                    if (mode == 0) {
                        fsModel.resolveType((byte) 4);
                    } else {
                        // Mode 2 filters on one tag value; mode 1 uses two segments, and a "*"
                        // first segment becomes null.
                        String tagValue = segments.get(0);
                        String secondValue;
                        if (mode == 2) {
                            secondValue = null;
                        } else {
                            secondValue = segments.get(1);
                            if ("*".equals(tagValue)) {
                                tagValue = null;
                            }
                        }
                        sourceFilter = new TrackFilter(tagValue, secondValue);
                    }
                }
                break;
        }

        // The bar is measured, then moved down by its full height so it starts hidden, matching
        // transportState 0.
        transport.measure(AT_MOST_SPEC, AT_MOST_SPEC);
        transport.setTranslationY(transport.getMeasuredHeight());
        transportState = 0;

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuEdit) {
            UsbExplorerActivity activity = (UsbExplorerActivity) getActivity();
            Bundle args = new Bundle();
            Bundle current = getArguments();
            // The edit dialog gets the same playlist path, and the playlist listener is detached
            // before the dialog opens.
            args.putString("documentPath", current != null ? current.getString("documentPath") : null);
            ButtonDialogFragment fragment = ButtonDialogFragment.newInstance(args, PlayListEditFragment.class);
            playlist.setListener(null);
            activity.showFragment(fragment, "editPlayList");
            return true;
        } else if (item.getItemId() == R.id.menuEqualizer) {
            FragmentActivity activity = getActivity();
            PlaybackController player = PlaybackController.getInstance(null);
            // With no player the session id is 0, and the session extra is then left out so the
            // effect panel is not tied to a session.
            int sessionId = player == null || player.mediaPlayer == null ? 0 : player.mediaPlayer.getAudioSessionId();
            Intent eq = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            eq.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
            eq.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, activity.getPackageName());
            if (sessionId != 0) {
                eq.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId);
            }
            try {
                // The request code is 1234; a device with no activity for the effect panel is
                // ignored.
                activity.startActivityForResult(eq, 1234);
            } catch (ActivityNotFoundException e) {
                // no equalizer available
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_audio_thumbs, menu);
        // Editing is shown only for playlist files on a writable file system.
        if (mode == 3 && !getFileSystem2().isReadOnly()) {
            MenuItem edit = menu.findItem(R.id.menuEdit);
            edit.setVisible(true);
            edit.setIcon(androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_edit_white_24dp, null));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onItemReady(MediaFileEntry item) {
        if (item == null) {
            setTransportState(0);
        } else {
            secondaryText.setText(item.getSubtype());
            primaryText.setText(item.getTitle());
            // getCount gives the track length in milliseconds here; the seek bar counts whole
            // seconds, as in onCancelled.
            int duration = item.getCount();
            if (duration <= 0) {
                durationText.setText(null);
            } else {
                seekBar.setMax(duration / 1000);
                durationText.setText(com.google.android.gms.internal.measurement.o3_2.s(duration));
            }
            // The artwork is cleared and rebound only when the source value or subtype differs
            // from the bound item, so a repeat of the same track keeps its image; both checks
            // compare by reference first, then with equals, and are null-safe.
            MediaEntry cmp = artwork.boundItem;
            MediaFileEntry oldItem = cmp instanceof MediaFileEntry ? (MediaFileEntry) cmp : null;
            if (oldItem == null) {
                artwork.bitmapView.clearContent();
                artwork.bind(item);
            } else {
                String itemKey = (String) item.getSourceValue();
                String oldKey = (String) oldItem.getSourceValue();
                if (itemKey != oldKey && (itemKey == null || !itemKey.equals(oldKey))) {
                    artwork.bitmapView.clearContent();
                    artwork.bind(item);
                } else {
                    String itemSubtype = item.getSubtype();
                    String oldSubtype = oldItem.getSubtype();
                    if (!(itemSubtype == oldSubtype || itemSubtype != null && itemSubtype.equals(oldSubtype))) {
                        artwork.bitmapView.clearContent();
                        artwork.bind(item);
                    }
                }
            }
            // A hidden bar is raised to the short state; a bar already in state 1 or 2 is left as
            // it is.
            if (transportState == 0) {
                setTransportState(1);
            }
        }
    }

    public void playTrack(MediaFileEntry trk) {
        PlaybackController player = this.player;
        MediaFileEntry current = player.currentItem;
        // Picking the current track resumes it if paused and does nothing if it is already
        // playing.
        if (trk == current) {
            // A paused track resumes.
            if (player.paused) {
                player.togglePlayPause();
            }
        } else {
            player.stopPlayback(false);
            // The queue is rebuilt from the listed items when its size differs from the adapter
            // count or it lacks the track. Otherwise it is the same list and kept unchanged,
            // including its shuffled order.
            if (Collections.unmodifiableList(this.player.items).size() != adapter.getItemCount()
                    || !this.player.items.contains(trk)) {
                PlaybackController player1 = this.player;
                SortedItemAdapter adapter1 = adapter;
                // Copies the adapter's items so the queue matches the sorted order on screen.
                ArrayList items = new ArrayList<>(adapter1.items);
                // replace the play queue with the listed items
                synchronized (player1) {
                    int size = player1.items.size();
                    boolean cleared;
                    if (!player1.items.isEmpty()) {
                        player1.items.clear();
                        cleared = true;
                    } else {
                        cleared = false;
                    }
                    player1.items.addAll(items);
                    if (cleared) {
                        MediaFileEntry playing = player1.currentItem;
                        // If the playing item is not in the new list, playback is stopped before
                        // listeners hear of the change.
                        if (playing != null && !player1.items.contains(playing)) {
                            player1.stopPlayback(true);
                        }
                        player1.notifyQueueChanged();
                    }
                    // E.g. an old queue of 10 and a new list of 12: the clear notifies once, then
                    // the longer list is shuffled if shuffle is on and notifies again; from an
                    // empty queue only this second notification runs.
                    if (player1.items.size() > size) {
                        if (player1.shuffled) {
                            Collections.shuffle(player1.items);
                        }
                        player1.notifyQueueChanged();
                    }
                }
            }
            // Plays the chosen track, whether the queue was replaced or kept.
            this.player.playItem(trk);
        }
    }

    public void setTransportState(int state) {
        final int oldState = transportState;
        if (oldState == state) {
            return;
        }
        // A higher state shows more of the bar; only then are the views made visible before the
        // slide, and the layout params go to the animator listener instead of being set now.
        final boolean animate = state > oldState;
        transportState = state;
        int fullHeight = transport.getMeasuredHeight();
        int shortHeight = transportExtended.getMeasuredHeight();
        // Worked example with a full height of 200 and an extended row of 80: state 0 slides down
        // 200 with margin 0, state 1 slides down 80 with margin 120, and state 2 slides to 0 with
        // margin 200.
        int dismissedHeight = state == 0 ? fullHeight : state == 1 ? shortHeight : 0;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
        params.bottomMargin = fullHeight - dismissedHeight;
        if (animate) {
            transport.setVisibility(state == 0 ? View.INVISIBLE : View.VISIBLE);
            transportExtended.setVisibility(state == 2 ? View.VISIBLE : View.INVISIBLE);
        } else {
            // When shrinking, the content margin is reduced at once, before the bar slides away.
            content.setLayoutParams(params);
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(transport, "translationY", dismissedHeight);
        animator.addListener(new VisibilityAnimatorListener(this, animate, params, state));
        animator.start();
    }

    public void updateRepeatIcon() {
        androidx.vectordrawable.graphics.drawable.VectorDrawableCompat repeat;
        // Repeat modes 0 and 1 share one icon and differ only by tint, so mode 0 must clear the
        // filter; mode 2 uses the repeat-one icon, tinted in onCreateView, and any other value
        // leaves the button unchanged.
        switch (player.repeatMode) {
            case 0:
                repeat = repeatIcon;
                repeat.setColorFilter(null);
                break;
            case 1:
                repeat = repeatIcon;
                repeat.setColorFilter(accentFilter);
                break;
            case 2:
                repeat = repeatOneIcon;
                break;
            default:
                repeat = null;
        }
        if (repeat != null) {
            repeatButton.setImageDrawable(repeat);
        }
    }

}
