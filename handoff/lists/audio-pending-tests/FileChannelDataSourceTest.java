package app.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import storage.file.LocalFileHandle;

import static org.robolectric.Shadows.shadowOf;

/** ExoPlayer reads an MP4 through the app's data source and reports its duration. */
@RunWith(RobolectricTestRunner.class)
public class FileChannelDataSourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playerReadsDurationThroughAppDataSource() throws Exception {
        File mp4 = tmp.newFile("a.mp4");
        try (InputStream in = getClass().getResourceAsStream("/media/a.mp4")) {
            Files.copy(in, mp4.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        LocalFileHandle node = new LocalFileHandle(mp4);
        ExoPlayer player = new ExoPlayer.Builder(ApplicationProvider.getApplicationContext(),
                new RenderersFactory(ApplicationProvider.getApplicationContext())).build();
        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(
                () -> {
                    try {
                        return new FileChannelDataSource(node);
                    } catch (java.io.IOException e) {
                        throw new RuntimeException(e);
                    }
                }, new DefaultExtractorsFactory());
        player.setMediaSource(factory.createMediaSource(MediaItem.fromUri(Uri.fromFile(mp4))));
        player.prepare();
        long end = System.currentTimeMillis() + 10000;
        while (player.getPlaybackState() != Player.STATE_READY && player.getPlayerError() == null
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no duration", player.getDuration() > 0);
        assertEquals(1000, player.getDuration(), 100);
        player.release();
    }
}
