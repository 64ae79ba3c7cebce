/*
 * Builds a FAT32 disk image holding one photo, mounts it as the app's first file system and opens
 * its file list. It then sends the properties menu action for the listed photo and reads the rows
 * of the info list that opens. The await helper runs the main looper between polls, so fragments
 * and adapters filled by posted work can appear; both fragments are found by their tags. The test
 * passes when the rows show the file name and the expected camera text, and end with a histogram
 * row that has counts.
 */
package app.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.function.Supplier;

import app.batch.TypedEntry;
import app.media.metadata.MediaEntry;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.NexusUsbImporterActivity;
import com.lanmebex.nexususb.importer.R;
import com.lorsalor.widget.BitmapView;
import fat.FsFixture;
import media.metadata.MediaFiles;

/** J6: the properties action on a photo of a mounted FAT32 drive opens InfoFragment with its camera lines
 * and a histogram. */
@RunWith(RobolectricTestRunner.class)
public class FileInfoScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Polls up to 1000 times, running queued main-looper tasks and sleeping 10 ms between tries,
     * so the wait is about ten seconds at most. It returns the last value, which is still null on
     * timeout, so the caller's assertion fails with that null.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 1000 && value.get() == null; i++) {
            // Without idling, UI work posted to the paused main looper never runs, and the
            // supplier would stay null.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return value.get();
    }

    @Test
    public void propertiesOfAPhotoShowCameraAndHistogram() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        // Marks this app operation allowed for the app's own uid and package, so the app's check
        // of it succeeds.
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(92, app.getApplicationInfo().uid,
                app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        // Written before the activity is built, so the setting is in place when the activity
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sideBySide_0", false).commit();
        // Creates a FAT32 image with one sector per cluster in the temporary folder.
        File image = FsFixture.vfatImage(tmp.getRoot(), "-F", "32", "-s", "1");
        // mcopy writes the sample JPEG into the image root as photo.jpg; "::/" names the image's
        // root.
        FsFixture.run("mcopy", "-i", image.getPath(), MediaFiles.file("a.jpg").getPath(), "::/photo.jpg");
        NexusUsbImporterActivity activity = Robolectric.buildActivity(NexusUsbImporterActivity.class).setup().get();
        ((NexusUsbApplication) app).getFileSystemManager().setFileSystem(FsFixture.mount(image), 0);
        activity.onSectionSelected(new TypedEntry(0, 0, 0, (byte) 0), 0);

        Supplier<FileListFragment> files = () ->
                (FileListFragment) activity.getSupportFragmentManager().findFragmentByTag("files");
        // Waits until the list fragment exists, has an adapter, and that adapter holds at least
        // one item; the first item is taken as the photo, the one file copied into the root.
        MediaEntry photo = await(() -> files.get() == null || files.get().adapter == null
                || files.get().adapter.items.isEmpty() ? null : (MediaEntry) files.get().adapter.items.get(0));
        activity.handleMenuAction(new RoboMenuItem(R.id.menuFileProperties),
                new FileSelection(photo, files.get().getFileSystem2()));
        // The rows as the info list shows them: each row's text, and the histogram row's drawable
        String text = await(() -> {
            InfoFragment info = (InfoFragment) activity.getSupportFragmentManager().findFragmentByTag("info");
            if (info == null || info.adapter == null) {
                return null;
            }
            RecyclerView list = info.recyclerView;
            // Measures and lays out the recycler by hand so that its rows become child views; the
            // 8000-pixel height leaves room for every row.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 8000);
            StringBuilder rows = new StringBuilder();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                rows.append(((TextView) row.findViewById(R.id.text_primary)).getText()).append('\n');
                // The histogram row is recognised by its drawable's type; a maxCount above zero
                // shows the histogram holds counts.
                Object drawable = ((BitmapView) row.findViewById(R.id.image)).drawable;
                if (drawable instanceof HistogramDrawable) {
                    rows.append("histogram ").append(((HistogramDrawable) drawable).maxCount > 0);
                }
            }
            // Returning null until a histogram row appears keeps await polling, since that row may
            // arrive after the text rows.
            return rows.indexOf("histogram") < 0 ? null : rows.toString();
        });
        // Because of endsWith, the histogram row must be the last child laid out. The message
        // shows the collected rows, or null after a timeout.
        assertTrue(String.valueOf(text), text != null && text.contains("photo.jpg\n") && text.contains("Lorsalor\n")
                && text.endsWith("histogram true"));
    }
}
