package com.lanmebex.nexususb.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lanmebex.nexususb.importer.StartApp.await;
import static com.lanmebex.nexususb.importer.StartApp.idle;

import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import app.media.metadata.MediaEntry;
import app.ui.MediaDetailFragment;
import app.ui.MediaFragment;
import app.ui.MediaListFragment;
import com.lorsalor.widget.BitmapContent;
import com.lorsalor.widget.BitmapView;
import com.lorsalor.widget.ScalingBitmapView;
import exfat.FatVolume;
import fat.FsFixture;
import photo.Tile;

/**
 * Photos on a FAT32 volume opened from the launcher: the Photos section's count, the grid's
 * thumbnails, the photo pager (paging, rotate, favourite, slide show, zoom), the landscape split,
 * EXIF orientation and RAW previews.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private NexusUsbImporterActivity activity;
    private FatVolume volume;
    private File image;

    /** A JPEG of one colour (ImageIO). */
    private static byte[] jpeg(int width, int height, int rgb) throws Exception {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", out);
        return out.toByteArray();
    }

    /** Copies the bytes to the path on the FAT image, each file a minute newer than the one before. */
    private void put(byte[] data, String path) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), data);
        file.setLastModified(1600000000000L + 60000L * folder.getRoot().list().length);
        FsFixture.run("mcopy", "-m", "-o", "-i", image.getPath(), file.getPath(), "::" + path);
    }

    /** Red a.jpg 64x48, green b.jpg 80x48, blue c.jpg 96x48 in /DCIM, and /song.mp3. */
    @Before
    public void setUp() throws Exception {
        StartApp.setUpPhone(RuntimeEnvironment.getApplication());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableWriteTerms", true).commit();
        image = FsFixture.vfatImage(folder.getRoot(), "-F", "32", "-s", "1");
        FsFixture.run("mmd", "-i", image.getPath(), "::/DCIM");
        String[] names = {"a.jpg", "b.jpg", "c.jpg"};
        for (int i = 0; i < names.length; i++) {
            put(jpeg(64 + 16 * i, 48, 0xff0000 >> (8 * i)), "/DCIM/" + names[i]);
        }
        put(new byte[0], "/song.mp3");
    }

    /** Mounts the image and starts the launcher on it. */
    private void start() throws Exception {
        volume = FsFixture.mountAsDrive(image);
        activity = Robolectric.buildActivity(NexusUsbImporterActivity.class).setup().get();
        idle();
        // After a mount the device screen hands the volume on (UsbDeviceFragment.openFileSystem).
        activity.onVolumeFragment(volume, null);
        idle();
    }

    /** Unmounts as the eject does, so that the next test's drive (same identity) is indexed anew. */
    @After
    public void tearDown() throws Exception {
        StartApp.finishTasks();
        volume.getError();
    }

    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The bitmap a view shows once its decode task is back, or null. */
    private static Bitmap shown(View view) {
        BitmapView bitmapView = view.findViewById(R.id.bitmap_view);
        return bitmapView.content instanceof BitmapContent ? ((BitmapContent) bitmapView.content).bitmap : null;
    }

    /** Each channel within JPEG's error of the colour's. */
    private static void assertColour(int rgb, int pixel) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(rgb >> shift & 0xff, pixel >> shift & 0xff, 8);
        }
    }

    /** The grid of the Photos section, entered from its row on the volume's section list. */
    private RecyclerView grid(int count) throws InterruptedException {
        MediaListFragment sections = (MediaListFragment) fragment("media");
        laidOut(sections.recyclerView).getChildAt(0).performClick();
        idle();
        MediaFragment<?> photos = (MediaFragment<?>) fragment("Photos");
        await(() -> photos.adapter.getItemCount() == count);
        RecyclerView cells = laidOut(photos.recyclerView);
        await(() -> {
            laidOut(cells);
            for (int i = 0; i < count; i++) {
                if (shown(cells.getChildAt(i)) == null) {
                    return false;
                }
            }
            return true;
        });
        return cells;
    }

    @Test
    public void photosSectionCountsTheJpegs() throws Exception {
        start();
        MediaListFragment sections = (MediaListFragment) fragment("media");
        await(() -> sections.dirScanner != null && sections.dirScanner.scanner.scanDone);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView list = laidOut(sections.recyclerView);
        assertEquals("Photos", ((TextView) list.getChildAt(0).findViewById(R.id.text_primary)).getText().toString());
        assertEquals("3", ((TextView) list.getChildAt(0).findViewById(R.id.text_secondary)).getText().toString());
    }

    @Test
    public void gridShowsADecodedThumbnailOfEachPhoto() throws Exception {
        start();
        RecyclerView cells = grid(3);
        // newest first: c (blue, 96 wide), b (green), a (red)
        int[] widths = {96, 80, 64};
        int[] colours = {0xff0000ff, 0xff00ff00, 0xffff0000};
        for (int i = 0; i < 3; i++) {
            Bitmap thumbnail = shown(cells.getChildAt(i));
            assertEquals(widths[i], thumbnail.getWidth());
            assertColour(colours[i], thumbnail.getPixel(thumbnail.getWidth() / 2, 24));
        }
    }

    /** Photos and then Files on one volume: each section has its own list. */
    @Test
    public void filesSectionAfterPhotosListsTheFolder() throws Exception {
        start();
        grid(3);
        activity.onBackPressed();
        idle();
        MediaListFragment sections = (MediaListFragment) fragment("media");
        RecyclerView rows = laidOut(sections.recyclerView);
        for (int i = 0; i < sections.adapter.getItemCount(); i++) {
            if (((app.batch.TypedEntry) sections.adapter.getItem(i)).mode == 0) rows.getChildAt(i).performClick();
        }
        idle();
        app.ui.FileListFragment files = (app.ui.FileListFragment) fragment("files");
        await(() -> files.adapter != null && files.adapter.getItemCount() == 2);
        assertEquals("DCIM", ((MediaEntry) files.adapter.getItem(0)).getName());
    }

    /** Opens the pager from a click on the grid's cell. */
    private MediaDetailFragment openPager(int count, int cell) throws InterruptedException {
        grid(count).getChildAt(cell).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container_primary)
                instanceof MediaDetailFragment);
        return (MediaDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_primary);
    }

    @Test
    public void openingAPhotoShowsItInThePagerWhichPagesRotatesAndFavourites() throws Exception {
        start();
        MediaDetailFragment detail = openPager(3, 1);
        laidOut((RecyclerView) detail.pager.getChildAt(0));
        assertEquals(1, detail.pager.getCurrentItem());
        assertEquals("b.jpg", ((MediaEntry) detail.dataSource.currentEntry).getName());
        RecyclerView pages = (RecyclerView) detail.pager.getChildAt(0);
        await(() -> shown(laidOut(pages).findViewHolderForAdapterPosition(1).itemView) != null);
        assertEquals(80, shown(pages.findViewHolderForAdapterPosition(1).itemView).getWidth());

        detail.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        assertEquals("a.jpg", ((MediaEntry) detail.dataSource.currentEntry).getName());

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menuRight));
        await(() -> {
            View page = laidOut(pages).findViewHolderForAdapterPosition(2).itemView;
            BitmapView view = page.findViewById(R.id.bitmap_view);
            return view.content instanceof BitmapContent && ((BitmapContent) view.content).rotation == 90;
        });

        MediaEntry current = (MediaEntry) detail.pagerAdapter.getItem(2);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menuFavorite));
        assertTrue(detail.dataSource.activeFiles.contains(current));
        assertSame(detail.icon, detail.favorite.getIcon());
    }

    /**
     * A DNG as cameras write it: IFD0 with two SubIFDs, the RAW data (4000x3000) and a JPEG
     * preview in the second one's strip.
     */
    private static byte[] dng(byte[] preview, int width, int height) {
        ByteBuffer tiff = ByteBuffer.allocate(200 + preview.length).order(ByteOrder.LITTLE_ENDIAN);
        tiff.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
        ifd(tiff, 8, new int[][]{{0x100, 3, 1, 256}, {0x101, 3, 1, 192}, {0x112, 3, 1, 1}, {0x14a, 4, 2, 180}});
        ifd(tiff, 70, new int[][]{{0x100, 4, 1, 4000}, {0x101, 4, 1, 3000}, {0x111, 4, 1, 199}, {0x117, 4, 1, 1}});
        ifd(tiff, 124, new int[][]{{0x100, 4, 1, width}, {0x101, 4, 1, height}, {0x111, 4, 1, 200},
                {0x117, 4, 1, preview.length}});
        tiff.putInt(180, 70).putInt(184, 124);
        tiff.position(200);
        tiff.put(preview);
        return tiff.array();
    }

    /** A directory of {tag, type, count, value} entries at the offset; no next one. */
    private static void ifd(ByteBuffer tiff, int offset, int[][] entries) {
        tiff.position(offset);
        tiff.putShort((short) entries.length);
        for (int[] entry : entries) {
            tiff.putShort((short) entry[0]).putShort((short) entry[1]).putInt(entry[2]);
            if (entry[1] == 3) {
                tiff.putShort((short) entry[3]).putShort((short) 0);
            } else {
                tiff.putInt(entry[3]);
            }
        }
        tiff.putInt(0);
    }

    /** A photo made favourite in the pager is the one the grid's favourites filter keeps. */
    @Test
    public void favouritesFilterOfTheGridKeepsTheFavouritePhoto() throws Exception {
        start();
        MediaDetailFragment detail = openPager(3, 1);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menuFavorite));
        activity.onBackPressed();
        idle();
        MediaFragment<?> photos = (MediaFragment<?>) activity.getSupportFragmentManager().findFragmentById(R.id.container_primary);
        // the grid's options menu, as the tool bar creates it
        Menu menu = new MenuBuilder(activity);
        photos.onCreateOptionsMenu(menu, activity.getMenuInflater());
        photos.onPrepareOptionsMenu(menu);
        MenuItem favourites = menu.findItem(R.id.menuFavorite);
        assertTrue(favourites.isVisible());
        photos.onOptionsItemSelected(favourites);
        idle();
        await(() -> photos.adapter.getItemCount() == 1);
        assertEquals("b.jpg", ((MediaEntry) photos.adapter.getItem(0)).getName());
    }

    /** The slide show pages on every delay ("slideShowDelay" seconds) and ends on the last page. */
    @Test
    public void slideShowAdvancesAndEndsOnTheLastPhoto() throws Exception {
        start();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("slideShowDelay", "3").commit();
        MediaDetailFragment detail = openPager(3, 1);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menuSlideShow));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(1, detail.pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, detail.pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, detail.pager.getCurrentItem());
        assertFalse(detail.slideShowActive);
    }

    /** In landscape the grid shares the screen with a pager; a click pages it there. */
    @Test
    public void landscapeSplitShowsTheClickedPhotoBesideTheGrid() throws Exception {
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        start();
        MediaListFragment sections = (MediaListFragment) fragment("media");
        laidOut(sections.recyclerView).getChildAt(0).performClick();
        idle();
        MediaFragment<?> photos = (MediaFragment<?>) fragment("Photos");
        await(() -> photos.adapter.getItemCount() == 3 && photos.splitFragment != null);
        await(() -> photos.splitFragment.pager != null && photos.splitFragment.pagerAdapter != null
                && photos.splitFragment.pagerAdapter.getItemCount() == 3);
        assertEquals(0, photos.splitFragment.pager.getCurrentItem());
        laidOut(photos.recyclerView).getChildAt(1).performClick();
        idle();
        assertEquals(1, photos.splitFragment.pager.getCurrentItem());
        assertEquals("b.jpg", ((MediaEntry) photos.splitFragment.dataSource.currentEntry).getName());
        assertSame(photos, activity.getSupportFragmentManager().findFragmentById(R.id.container_primary));
    }

    /**
     * A double tap zooms the page 2.5 times about the tap; the part then on screen is decoded from
     * the full photo in full-resolution tiles (TiledBitmapLayer over BitmapRegionDecoder).
     */
    @Test
    public void doubleTapZoomDecodesTilesOfTheFullPhoto() throws Exception {
        put(jpeg(3000, 2000, 0x808080), "/DCIM/z.jpg");
        // (the tiles are HARDWARE bitmaps, whose pixels the host does not keep: their places are checked)
        start();
        MediaDetailFragment detail = openPager(4, 0);
        RecyclerView pages = (RecyclerView) detail.pager.getChildAt(0);
        // the page shows the decoded photo (after its quick preview) with its tile layer
        await(() -> ((ScalingBitmapView) laidOut(pages).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.bitmap_view)).tiles != null);
        ScalingBitmapView view = pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.bitmap_view);
        view.photoView.onDoubleTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 540, 960, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(view.scaling);
        // the tiles built for the zoomed matrix (not those of the fitted photo before the tap)
        await(() -> view.tiles != null && view.tiles.tileCache != null && view.tiles.tileCache.sampleSize == 1);
        assertEquals(1, view.tiles.tileCache.sampleSize, 0);
        // On screen: the photo's middle 1200 columns (1080 / 2.5 view pixels), all of its rows.
        SparseArray<?> tiles = (SparseArray<?>) view.tiles.tileCache.tiles;
        Rect covered = new Rect();
        for (int i = 0; i < tiles.size(); i++) {
            Tile tile = (Tile) tiles.valueAt(i);
            covered.union(tile.x, tile.y, tile.x + tile.bitmap.getWidth(), tile.y + tile.bitmap.getHeight());
        }
        assertTrue(covered.toString(), covered.contains(new Rect(900, 0, 2100, 2000)));
        assertTrue(covered.toString(), covered.width() < 3000);
    }

    /** EXIF orientation 6 (turned 90 degrees clockwise) is shown turned; the others are not. */
    @Test
    public void exifOrientationTurnsTheThumbnail() throws Exception {
        File turned = folder.newFile("e.jpg");
        Files.write(turned.toPath(), jpeg(50, 30, 0xffffff));
        FsFixture.run("exiftool", "-q", "-overwrite_original", "-n", "-Orientation=6", turned.getPath());
        put(Files.readAllBytes(turned.toPath()), "/DCIM/e.jpg");
        start();
        RecyclerView cells = grid(4);
        for (int i = 0; i < 4; i++) {
            BitmapContent content = (BitmapContent) ((BitmapView) cells.getChildAt(i).findViewById(R.id.bitmap_view)).content;
            assertEquals(content.bitmap.getWidth() == 50 ? 90 : 0, content.rotation, 0);
        }
    }

    @Test
    public void rawPhotoShowsItsEmbeddedPreview() throws Exception {
        put(dng(jpeg(40, 30, 0xffff00), 40, 30), "/DCIM/d.dng");
        start();
        RecyclerView cells = grid(4);
        Bitmap preview = null;
        for (int i = 0; i < 4; i++) {
            Bitmap thumbnail = shown(cells.getChildAt(i));
            if (thumbnail.getWidth() == 40) {
                preview = thumbnail;
            }
        }
        assertNotNull(preview);
        assertColour(0xffff00, preview.getPixel(20, 15));
    }
}
