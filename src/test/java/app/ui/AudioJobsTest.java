/*
 * Drives the audio screens of NexusUsbImporterActivity under Robolectric against a FAT32 image
 * that setUp builds with mtools and ffmpeg: a Music folder holding three one-second tagged MP3s.
 * The volume is mounted as a drive and handed to the application's file system manager after the
 * activity is set up. Tests reach the library by selecting the Audio section and clicking a
 * category row. They then work the shared player through AudioFragment, its buttons, the media
 * session and the main looper's clock, or create, open and reorder .m3u playlists on the volume
 * root.
 */
package app.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lanmebex.nexususb.importer.StartApp.await;
import static com.lanmebex.nexususb.importer.StartApp.idle;
import static com.lanmebex.nexususb.importer.StartApp.clickRow;

import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.batch.FolderNode;
import app.batch.TypedEntry;
import app.media.metadata.MediaEntry;
import app.media.metadata.MetaFileTypes;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.NexusUsbImporterActivity;
import com.lanmebex.nexususb.importer.R;
import exfat.FatVolume;
import fat.FsFixture;
import storage.file.FileNode;

/** Audio library, player and playlists (J7, J8) from the launcher on a FAT32 volume holding three tagged MP3s. */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private NexusUsbImporterActivity activity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: the shared player of an earlier test's application is gone.
        PlaybackController.instance = null;
        // The activity is given an external storage directory and an allowed app-op for its own
        // uid before it is built below.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(92, app.getApplicationInfo().uid,
                app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        // commit writes the preferences at once, so they are in place before the activity is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableWriteTerms", false)
                .putBoolean("enableWrite", true).commit();
        File dir = tmp.newFolder();
        // "-F 32 -s 1" makes a FAT32 volume with one sector per cluster.
        File image = FsFixture.vfatImage(dir, "-F", "32", "-s", "1");
        FsFixture.run("mmd", "-i", image.getPath(), "::/Music");
        // Each row is title, artist, album; Ann has two tracks on "First" and Bob one on "Second",
        // which gives the four rows libraryListsArtistsAndAlbums expects.
        String[][] tags = {{"One", "Ann", "First"}, {"Two", "Ann", "First"}, {"Three", "Bob", "Second"}};
        for (int i = 0; i < tags.length; i++) {
            File mp3 = new File(dir, "t" + (i + 1) + ".mp3");
            // A mono one-second 440 Hz sine at 32 kb/s carries ID3v2.3 tags for title, artist,
            // album and track number i + 1.
            FsFixture.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-ac", "1",
                    "-b:a", "32k", "-metadata", "title=" + tags[i][0], "-metadata", "artist=" + tags[i][1],
                    "-metadata", "album=" + tags[i][2], "-metadata", "track=" + (i + 1), "-id3v2_version", "3",
                    mp3.getPath());
            FsFixture.run("mcopy", "-i", image.getPath(), mp3.getPath(), "::/Music/" + mp3.getName());
        }
        FatVolume volume = FsFixture.mountAsDrive(image);
        // The activity is set up first and the volume is registered with the file system manager
        // afterwards, at index 0.
        activity = Robolectric.buildActivity(NexusUsbImporterActivity.class).setup().get();
        ((NexusUsbApplication) app).getFileSystemManager().setFileSystem(volume, 0);
    }

    private Fragment shown(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Each row becomes "group/key" from its FolderNode, so an artist header row, whose key is
     * null, shows as "Ann/null".
     */
    private List<String> rows(String tag) {
        List<String> names = new ArrayList<>();
        for (Object item : ((TrackListFragment) shown(tag)).adapter.items) {
            names.add(((FolderNode) item).getGroupName() + "/" + ((FolderNode) item).getKey());
        }
        return names;
    }

    /** Opens the library screen of the volume's Audio section, then a category. */
    private void openCategory(int title) throws InterruptedException {
        activity.onSectionSelected(new TypedEntry(0, 0, 0, (byte) 4), 0);
        clickCategory(title);
    }

    /** Opens a category of the library screen by a click on its row, found by its title. */
    private void clickCategory(int title) throws InterruptedException {
        // The category list loads after the click that opened it, so this waits until the
        // fragment, its adapter and at least one row exist.
        await(() -> shown("audioCategory") != null && ((CategoryListFragment) shown("audioCategory")).adapter != null
                && ((CategoryListFragment) shown("audioCategory")).adapter.items.size() > 0);
        CategoryListFragment categories = (CategoryListFragment) shown("audioCategory");
        // Rows are matched by their title resource, so the test does not depend on the order of
        // the categories; if none matches, the test fails with the title in the message.
        for (int i = 0; i < categories.adapter.items.size(); i++) {
            if (((app.batch.RangeEntry) categories.adapter.getItem(i)).titleRes == title) {
                clickRow(categories.recyclerView, i);
                return;
            }
        }
        throw new AssertionError("no category " + title);
    }

    @Test
    public void libraryListsArtistsAndAlbums() throws Exception {
        openCategory(R.string.artists);
        await(() -> rows("artistAlbum").size() == 4);
        // Each artist heads its group with a null-key row followed by its albums; Ann's two tracks
        // share "First", so she has one album row and the total is four.
        assertEquals(Arrays.asList("Ann/null", "Ann/First", "Bob/null", "Bob/Second"), rows("artistAlbum"));
    }

    @Test
    public void playsFirstTrackThenNext() throws Exception {
        // Every source reports a 1000 ms duration with no preparation delay, so a track ends after
        // 1000 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        openCategory(R.string.allAudio);
        AudioFragment audio = (AudioFragment) shown("audio");
        await(() -> audio.adapter.getItemCount() == 3);
        audio.selectItem(0, (MediaEntry) audio.adapter.getItem(0));
        await(() -> audio.player.prepared);
        // The MediaPlayer instance is kept so the same object can be checked after "next"; it
        // still plays the second track.
        MediaPlayer player = audio.player.mediaPlayer;
        assertTrue(player.isPlaying());
        assertTrue(audio.player.isPlaying());
        assertEquals(audio.adapter.getItem(0), audio.player.currentItem);
        audio.getView().findViewById(R.id.next).performClick();
        await(() -> audio.player.prepared);
        assertEquals(audio.adapter.getItem(1), audio.player.currentItem);
        assertTrue(player.isPlaying());
        // The media notification (id 2) follows the player; the pause button pauses it.
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(2) != null);
        audio.getView().findViewById(R.id.pause).performClick();
        idle();
        assertFalse(player.isPlaying());
        assertFalse(audio.player.isPlaying());
        // The headset button through the media session: two quick presses skip to the next track.
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // Starting from item 1 after "next", two quick headset presses must move to item 2, which
        // is what the await below waits for.
        audio.player.notifier.sessionCallback.onMediaButtonEvent(press);
        audio.player.notifier.sessionCallback.onMediaButtonEvent(press);
        await(() -> audio.player.currentItem == audio.adapter.getItem(2) && audio.player.prepared);
        assertTrue(player.isPlaying());
        // Back on the library screen, with a queue loaded, Now playing is offered; it lists the queue.
        activity.onBackPressed();
        idle();
        clickCategory(R.string.nowPlaying);
        AudioFragment queue = (AudioFragment) shown("audio");
        await(() -> queue != audio && queue.adapter != null && queue.adapter.getItemCount() == 3);
    }

    @Test
    public void endOfTrackPlaysTheNextAndEndOfQueueStops() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        openCategory(R.string.allAudio);
        AudioFragment audio = (AudioFragment) shown("audio");
        await(() -> audio.adapter.getItemCount() == 3);
        audio.selectItem(1, (MediaEntry) audio.adapter.getItem(1));
        await(() -> audio.player.prepared);
        // 1100 ms of looper time passes the 1000 ms track, so item 1 completes and item 2 starts;
        // after the last track ends, currentItem becomes null and playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        await(() -> audio.player.prepared);
        assertEquals(audio.adapter.getItem(2), audio.player.currentItem);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(null, audio.player.currentItem);
        assertFalse(audio.player.isPlaying());
    }

    @Test
    public void repeatButtonWrapsTheQueueThenRepeatsOneTrack() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        openCategory(R.string.allAudio);
        AudioFragment audio = (AudioFragment) shown("audio");
        await(() -> audio.adapter.getItemCount() == 3);
        // Starting on the last item lets one repeat click be checked by wrapping to item 0. A
        // second click switches to repeating one track, so item 0 plays again after it ends.
        audio.selectItem(2, (MediaEntry) audio.adapter.getItem(2));
        await(() -> audio.player.prepared);
        audio.getView().findViewById(R.id.repeat).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        await(() -> audio.player.prepared);
        assertEquals(audio.adapter.getItem(0), audio.player.currentItem);
        audio.getView().findViewById(R.id.repeat).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(audio.adapter.getItem(0), audio.player.currentItem);
        assertTrue(audio.player.mediaPlayer.isPlaying());
    }

    @Test
    public void newPlaylistIsReorderedSavedAndOpened() throws Exception {
        openCategory(R.string.allAudio);
        AudioFragment audio = (AudioFragment) shown("audio");
        await(() -> audio.adapter.getItemCount() == 3);
        List<Object> two = Arrays.asList(audio.adapter.getItem(0), audio.adapter.getItem(1));
        // The first two tracks are handed to "add to playlist" as a FileSelection on the
        // fragment's file system.
        activity.handleMenuAction(new RoboMenuItem(R.id.menuAddToPlayList), new FileSelection(two, audio.getFileSystem2()));
        await(() -> shown("selectPlayList") != null
                && ((PlaylistDialogFragment) shown("selectPlayList")).playlistAdapter.getCount() > 0);
        PlaylistDialogFragment picker = (PlaylistDialogFragment) shown("selectPlayList");
        // Clicking the picker's first row leads to the new-playlist dialog, which the await below
        // waits for.
        new DialogClickListener(picker, 1).onClick(picker.getDialog(), 0);
        await(() -> shown("newPlayList") != null);
        NewPlaylistDialogFragment name = (NewPlaylistDialogFragment) shown("newPlayList");
        name.nameInput.setText("Road");
        new DialogClickListener(name, 0).onClick(name.getDialog(), DialogInterface.BUTTON_POSITIVE);
        FileNode root = audio.getFileSystem2().getRoot();
        // child scans the real listing and returns null while the file is absent, so this polls
        // until Road.m3u exists and has been written. The saved file lists one path per line, each
        // followed by "\n".
        await(() -> child(root, "Road.m3u") != null && child(root, "Road.m3u").getLength() > 0);
        String first = ((MediaEntry) two.get(0)).file.getPath(), second = ((MediaEntry) two.get(1)).file.getPath();
        assertEquals(first + "\n" + second + "\n", new String(FsFixture.read(child(root, "Road.m3u")), UTF_8));

        // Opening the file lists its tracks; the editor reorders them and saves the file.
        activity.onFileOperation(0, MetaFileTypes.createFile(child(root, "Road.m3u"), activity), 0);
        idle();
        AudioFragment list = (AudioFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_primary);
        await(() -> paths(list.adapter.items).size() == 2);
        assertEquals(Arrays.asList(first, second), paths(list.adapter.items));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menuEdit));
        await(() -> shown("editPlayList") != null && edit() != null && edit().adapter.getItemCount() == 2);
        PlayListEditFragment edit = edit();
        // findViewHolderForAdapterPosition finds only laid-out views, so the list is measured and
        // laid out before rows 0 and 1 are moved.
        edit.recyclerView.measure(0, 0);
        edit.recyclerView.layout(0, 0, 1080, 1920);
        new PlaylistTouchCallback(edit).onMove(edit.recyclerView, edit.recyclerView.findViewHolderForAdapterPosition(0),
                edit.recyclerView.findViewHolderForAdapterPosition(1));
        // The positive button saves the reordered list and closes the editor; the file and the
        // open list's playlist must then both hold the swapped order.
        edit.register(DialogInterface.BUTTON_POSITIVE, (ButtonDialogFragment) shown("editPlayList"));
        await(() -> shown("editPlayList") == null);
        assertEquals(second + "\n" + first + "\n", new String(FsFixture.read(child(root, "Road.m3u")), UTF_8));
        assertEquals(Arrays.asList(second, first), paths(list.playlist.items));
        // The opened list listens to its playlist again once the editor closes.
        assertTrue(list.playlist.listener != null);
    }

    /** A playlist with an entry that is gone lists its other tracks. */
    @Test
    public void playlistWithAMissingEntryListsTheOthers() throws Exception {
        openCategory(R.string.allAudio);
        AudioFragment audio = (AudioFragment) shown("audio");
        FileNode root = audio.getFileSystem2().getRoot();
        // getChild yields a node for a name that is not there yet, and FsFixture.write creates the
        // file; the missing middle entry must be skipped, not end the list.
        FileNode mix = root.getChild("Mix.m3u");
        FsFixture.write(mix, "/Music/t1.mp3\n/Music/gone.mp3\n/Music/t3.mp3\n".getBytes(UTF_8));
        activity.onFileOperation(0, MetaFileTypes.createFile(mix, activity), 0);
        idle();
        AudioFragment list = (AudioFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_primary);
        await(() -> paths(list.adapter.items).size() == 2);
        assertEquals(Arrays.asList("/Music/t1.mp3", "/Music/t3.mp3"), paths(list.adapter.items));
    }

    /** A second playlist opened after the first lists its own tracks. */
    @Test
    public void secondPlaylistListsItsOwnTracks() throws Exception {
        openCategory(R.string.allAudio);
        FileNode root = ((AudioFragment) shown("audio")).getFileSystem2().getRoot();
        FsFixture.write(root.getChild("One.m3u"), "/Music/t1.mp3\n".getBytes(UTF_8));
        FsFixture.write(root.getChild("Two.m3u"), "/Music/t2.mp3\n/Music/t3.mp3\n".getBytes(UTF_8));
        activity.onFileOperation(0, MetaFileTypes.createFile(child(root, "One.m3u"), activity), 0);
        idle();
        AudioFragment one = (AudioFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_primary);
        await(() -> paths(one.adapter.items).size() == 1);
        activity.onBackPressed();
        idle();
        activity.onFileOperation(0, MetaFileTypes.createFile(child(root, "Two.m3u"), activity), 0);
        idle();
        AudioFragment two = (AudioFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_primary);
        // two != one makes sure the check reads the new fragment and not the one left from
        // One.m3u.
        await(() -> two != one && paths(two.adapter.items).size() == 2);
        assertEquals(Arrays.asList("/Music/t2.mp3", "/Music/t3.mp3"), paths(two.adapter.items));
    }

    /** A track picked in another list of the queue's length plays within that list. */
    @Test
    public void trackOfAnotherListOfTheSameLengthPlaysInThatList() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        openCategory(R.string.allAudio);
        FileNode root = ((AudioFragment) shown("audio")).getFileSystem2().getRoot();
        FsFixture.write(root.getChild("One.m3u"), "/Music/t1.mp3\n/Music/t2.mp3\n".getBytes(UTF_8));
        FsFixture.write(root.getChild("Two.m3u"), "/Music/t3.mp3\n/Music/t1.mp3\n".getBytes(UTF_8));
        for (String name : new String[]{"One.m3u", "Two.m3u"}) {
            activity.onFileOperation(0, MetaFileTypes.createFile(child(root, name), activity), 0);
            idle();
            AudioFragment list = (AudioFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_primary);
            await(() -> paths(list.adapter.items).size() == 2);
            // In each file the chosen track is on the first line, so position 0 passed to
            // selectItem matches it; both lists have two tracks, the same length as the queue
            // already playing.
            MediaEntry track = (MediaEntry) list.adapter.items.get(paths(list.adapter.items).indexOf(name.equals("One.m3u") ? "/Music/t1.mp3" : "/Music/t3.mp3"));
            list.selectItem(0, track);
            await(() -> list.player.currentItem == track && list.player.prepared);
        }
        // The queue is now the second list, with t3 in place of t2.
        assertTrue(paths(PlaybackController.instance.items).contains("/Music/t3.mp3"));
    }

    /**
     * The editor fragment lives in the child fragment manager of the "editPlayList" dialog, in its
     * container_dialog.
     */
    private PlayListEditFragment edit() {
        return (PlayListEditFragment) shown("editPlayList").getChildFragmentManager().findFragmentById(R.id.container_dialog);
    }

    private static FileNode child(FileNode dir, String name) {
        for (FileNode node : dir.getChildren()) if (node.getName().equals(name)) return node;
        return null;
    }

    /**
     * Each item is cast to MediaEntry, and its file path is read so lists compare by path rather
     * than by object identity.
     */
    private static List<String> paths(List<?> items) {
        List<String> paths = new ArrayList<>();
        for (Object item : items) paths.add(((MediaEntry) item).file.getPath());
        return paths;
    }
}
