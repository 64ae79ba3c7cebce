/*
 * Builds a FAT32 image that holds a two-second MP4 made by ffmpeg and mounts it as the app's
 * volume through a proxy source. The proxy adds up the bytes read while ContentUriDataSource is on
 * the call stack. The test opens the clip from the file list and checks that ExoPlayer becomes
 * ready with the right duration and has read at least the whole file. setUp registers host
 * decoders for H.264 and AAC and clears MediaMetaFile's decoder cache before the volume is
 * mounted, the activity is built and the folder scan runs. tearDown clears that cache again and
 * finishes the app's tasks.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lanmebex.nexususb.importer.StartApp.await;
import static com.lanmebex.nexususb.importer.StartApp.entry;

import android.app.Application;
import android.media.MediaFormat;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import app.batch.TypedEntry;
import app.media.metadata.MediaMetaFile;
import app.thumbnail.ContentUriDataSource;
import buffers.RandomAccessSource;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.NexusUsbImporterActivity;
import com.lanmebex.nexususb.importer.StartApp;
import exfat.FatVolume;
import fat.FsFixture;
import usb.transfer.CommandBlock;

/** Video playback (J9): an MP4 opened from the browse screen plays from the volume through the app's data source. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so the image, the clip and
     * their copies do not carry over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private NexusUsbImporterActivity activity;
    private FatVolume volume;
    /**
     * bytesRead is added to from inside the proxy on whichever thread calls read. mp4Length is the
     * clip's size on the host, the least that playback must read.
     */
    private long bytesRead, mp4Length;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(92, app.getApplicationInfo().uid,
                app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sideBySide_0", false).commit();
        // The host's decoders, as MediaCodecList reports them.
        for (String mime : new String[]{"video/avc", "audio/mp4a-latm"}) {
            // Video decoders report 64x48, the clip's frame size; audio decoders report 44100 Hz
            // mono.
            MediaFormat format = mime.startsWith("video") ? MediaFormat.createVideoFormat(mime, 64, 48)
                    : MediaFormat.createAudioFormat(mime, 44100, 1);
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("dec." + mime).setIsEncoder(false)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                            .setColorFormats(mime.startsWith("video") ? new int[]{21} : null).build()).build());
        }
        // Cleared after the codecs are added, so the lookup that fills it sees them.
        MediaMetaFile.supportedCodecTypes = null;
        File dir = tmp.newFolder();
        File image = FsFixture.vfatImage(dir, "-F", "32", "-s", "1");
        File mp4 = new File(dir, "clip.mp4");
        // Two seconds of test pattern at 10 frames per second plus two seconds of sine tone,
        // encoded as H.264 in yuv420p and 16 kb/s AAC. The duration assertion checks the two
        // seconds to within 100 ms.
        FsFixture.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=64x48:rate=10", "-f", "lavfi",
                "-i", "sine=duration=2", "-c:a", "aac", "-b:a", "16k", "-c:v", "libx264", "-pix_fmt", "yuv420p", mp4.getPath());
        // Copies the clip into the root of the image, where the file list finds it as clip.mp4.
        FsFixture.run("mcopy", "-i", image.getPath(), mp4.getPath(), "::/clip.mp4");
        mp4Length = mp4.length();
        // The image as a drive presents it: with the device block that names the volume; reads are counted.
        RandomAccessSource file = FsFixture.open(image);
        CommandBlock block = new CommandBlock(null);
        RandomAccessSource drive = (RandomAccessSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RandomAccessSource.class}, (proxy, method, args) -> {
                    // getMetadata is answered here and never reaches the file.
                    if (method.getName().equals("getMetadata")) return block;
                    // Every other call goes to the image file through reflection, and its result
                    // is passed back unchanged.
                    Object result = method.invoke(file, args);
                    // Reads that the player's data source asks for, through the volume.
                    if (method.getName().equals("read") && Arrays.stream(Thread.currentThread().getStackTrace())
                            .anyMatch(e -> e.getClassName().equals(ContentUriDataSource.class.getName()))) {
                        bytesRead += (Integer) result;
                    }
                    return result;
                });
        volume = new FatVolume(0, 512, drive, false);
        // Synced before it is registered, so the listing that follows reads a volume that is
        // already set up.
        volume.sync();
        activity = Robolectric.buildActivity(NexusUsbImporterActivity.class).setup().get();
        ((NexusUsbApplication) app).getFileSystemManager().setFileSystem(volume, 0);
        activity.onSectionSelected(new TypedEntry(0, 0, 0, (byte) 0), 0);
        // Listed first as a plain entry; the folder's media scan then replaces it with the parsed MP4.
        await(() -> entry(activity, "clip.mp4") instanceof MediaMetaFile);
    }

    @After
    public void tearDown() throws Exception {
        // The decoder list is cached; the next test's host starts without these decoders.
        MediaMetaFile.supportedCodecTypes = null;
        // Unmounted as the eject does, so that the next test's drive (same identity) is indexed anew.
        StartApp.finishTasks();
        volume.getError();
    }

    @Test
    public void mp4OpenedFromBrowsePlaysThroughTheVolume() throws Exception {
        // The file list is looked up by its tag "files"; the clip is its only entry.
        FileListFragment files = (FileListFragment) activity.getSupportFragmentManager().findFragmentByTag("files");
        files.selectItem(0, entry(activity, "clip.mp4"));
        await(() -> detail() != null && detail().getView() != null);
        View root = activity.getWindow().getDecorView();
        // The window is measured and laid out at a fixed 1080x1920 before the test waits for the
        // page, which is only looked up after this step.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        await(() -> detail().imageLoader.currentPage instanceof VideoPlayerView
                && ((VideoPlayerView) detail().imageLoader.currentPage).player != null);
        ExoPlayer player = ((VideoPlayerView) detail().imageLoader.currentPage).player;
        // Waiting stops on either readiness or an error, so a playback failure shows up in the
        // assertion that follows.
        await(() -> player.getPlaybackState() == Player.STATE_READY || player.getPlayerError() != null);
        assertEquals(null, player.getPlayerError());
        assertEquals(2000, player.getDuration(), 100);
        // At least the full file size must have passed through the volume; repeated reads of the
        // same ranges can push the count higher.
        assertTrue(bytesRead >= mp4Length);
    }

    /**
     * Returns null while some other fragment fills the primary container, so the await conditions
     * can poll it safely.
     */
    private MediaDetailFragment detail() {
        Object shown = activity.getSupportFragmentManager().findFragmentById(
                com.lanmebex.nexususb.importer.R.id.container_primary);
        return shown instanceof MediaDetailFragment ? (MediaDetailFragment) shown : null;
    }
}
