package media.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import app.batch.ActionViewModel;
import app.batch.FileInfoLoader;
import app.batch.SelectionViewModel;
import app.decoder.DecoderRegistry;
import app.media.metadata.BaseExtractor;
import app.media.metadata.BitmapRequest;
import app.media.metadata.MediaEntry;
import app.media.metadata.MediaFileEntry;
import app.media.metadata.MetaFileTypes;
import app.tiff2.MakerNoteIfdParser;
import app.tiff2.SubIfdParser;
import app.ui.InfoItem;
import fat.FsFixture;
import image.decode.RawBitmapTask;
import storage.file.LocalFileHandle;

/**
 * One sample per format family (MediaFiles), listed as the browse screen lists it (MetaFileTypes.createFile,
 * then createThumbnail) and shown by FileInfoLoader as the file-info screen shows it; camera RAW layouts (no
 * Debian tool writes them) are built byte by byte.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaParsersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    private BaseExtractor entry(String name) throws Exception {
        BaseExtractor entry = (BaseExtractor) MetaFileTypes.createFile(new LocalFileHandle(MediaFiles.file(name)), app);
        entry.createThumbnail(app);
        return entry;
    }

    /** The text lines FileInfoLoader shows for the target (mode 3: a BaseExtractor, 2: a selection). */
    private String info(Object target, int mode) {
        ActionViewModel action = new ActionViewModel(app);
        action.pendingAction = 0;
        SelectionViewModel model = new SelectionViewModel(app, action, null);
        new FileInfoLoader(model, target, mode).run();
        StringBuilder text = new StringBuilder();
        for (Object item : model.items) {
            text.append(((InfoItem) item).label).append('\n');
        }
        return text.toString();
    }

    private static void assertShows(String info, String... lines) {
        for (String line : lines) {
            assertTrue(line + " not in:\n" + info, info.contains(line + "\n"));
        }
    }

    @Test
    public void photoCameraDateSizeAndPlace() throws Exception {
        String taken = DateFormat.getDateTimeInstance().format(
                new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2021:03:04 05:06:07"));
        for (String name : new String[]{"a.jpg", "a.heic"}) {
            assertShows(info(entry(name), 3), "Lorsalor", "Cam 7", "Exposure: 1/125", "F-stop: f/2.8", "ISO: 51200",
                    "35 mm", "Metadata: " + taken, "40.5, -3.25");
        }
        // Robolectric decodes no HEIF bitmap, so only the JPEG keeps its size through the decode
        assertShows(info(entry("a.jpg"), 3), "0.0 MP (16x12)");
    }

    @Test
    public void folderCountsFilesFoldersAndTypes() throws Exception {
        File dir = tmp.getRoot();
        for (String name : new String[]{"a.jpg", "b.mkv", "c.mp3", "d.txt", "sub/e.bin"}) {
            new File(dir, name).getParentFile().mkdirs();
            Files.write(new File(dir, name).toPath(), new byte[10]);
        }
        MediaEntry folder = MetaFileTypes.createFile(new LocalFileHandle(dir), app);
        assertShows(info(Collections.singletonList(folder), 2), "Files: 5", "Folders: 2", "Photos: 1", "Videos: 1",
                "Audio: 1", "Documents: 1");
    }

    @Test
    public void audioTagsTrackAndDuration() throws Exception {
        String[][] samples = { // name, tag prefix, track, total, duration
                {"a.mp3", "", "3", "12", "0:01"},
                {"cbr.mp3", "Cbr", "6", null, "0:02"},
                {"a.m4a", "M4a", "4", "9", "0:01"},
                {"a.flac", "Flac", "5", null, "0:01"},
                {"a.ogg", "Ogg", "2", null, "0:01"},
        };
        for (String[] sample : samples) {
            MediaFileEntry entry = (MediaFileEntry) entry(sample[0]);
            String p = sample[1];
            // Ogg's rate is read for the duration only, so no rate line
            assertShows(info(entry, 3), p + "Song", p + "Disc", p + "Band", p.equals("Ogg") ? sample[4] : "8000 Hz",
                    sample[4]);
            assertEquals(sample[0], Short.valueOf(sample[2]), entry.metadata.get(MimeMetadata.FORMAT_KEY));
            assertEquals(sample[0], sample[3] == null ? null : Short.valueOf(sample[3]),
                    entry.metadata.get(AudioTrack.KEY_TOTAL_TRACKS));
        }
    }

    /** An MP3 of 80 minutes (an album or an audiobook in one file) shows its whole length. */
    @Test
    public void longMp3ShowsItsLength() throws Exception {
        File file = new File(tmp.getRoot(), "long.mp3");
        FsFixture.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "anullsrc=r=48000:cl=mono", "-t", "4800",
                "-c:a", "libmp3lame", "-b:a", "32k", file.getPath());
        BaseExtractor entry = (BaseExtractor) MetaFileTypes.createFile(new LocalFileHandle(file), app);
        entry.createThumbnail(app);
        assertShows(info(entry, 3), "1:20:00");
    }

    /** An ID3 v2.3 tag with an extended header (6 bytes, no CRC) before its frames: the tags show. */
    @Test
    public void id3v23ExtendedHeaderIsSkipped() throws Exception {
        File plain = new File(tmp.getRoot(), "plain.mp3");
        FsFixture.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=f=440:r=8000:d=1", "-c:a", "libmp3lame",
                "-metadata", "title=Song", "-metadata", "artist=Band", "-metadata", "album=Disc",
                "-id3v2_version", "3", plain.getPath());
        byte[] mp3 = Files.readAllBytes(plain.toPath());
        int size = Mp3Scanner.decodeSyncsafe(ByteBuffer.wrap(mp3, 6, 4).getInt()) + 10;
        ByteBuffer tagged = ByteBuffer.allocate(mp3.length + 10);
        tagged.put(mp3, 0, 5).put((byte) (mp3[5] | 0x40))
                .putInt((size & 0x7F) | (size << 1 & 0x7F00) | (size << 2 & 0x7F0000) | (size << 3 & 0x7F000000));
        tagged.putInt(6).putShort((short) 0).putInt(0);   // extended header: size 6, no flags, no padding
        tagged.put(mp3, 10, mp3.length - 10);
        File file = new File(tmp.getRoot(), "ext.mp3");
        Files.write(file.toPath(), tagged.array());
        BaseExtractor entry = (BaseExtractor) MetaFileTypes.createFile(new LocalFileHandle(file), app);
        entry.createThumbnail(app);
        assertShows(info(entry, 3), "Song", "Disc", "Band");
    }

    @Test
    public void videoSizeDurationAndCodecs() throws Exception {
        String taken = DateFormat.getDateTimeInstance().format(new Date(1614834367000L));
        assertShows(info(entry("a.mp4"), 3), "Metadata: " + taken, "0.0 MP (32x16)", "0:01", "video/avc", "audio/mp4a-latm");
        assertShows(info(entry("a.mkv"), 3), "0.0 MP (32x16)", "0:01", "video/mpeg2", "audio/mpeg");
        assertShows(info(entry("a.avi"), 3), "0.0 MP (16x8)", "0:01", "video/mjpeg", "audio/mpeg");
        // A video's picture here has no source to decode: no decoder, not the RAW one (camera RAW data only)
        assertNull(DecoderRegistry.createDecodeTask(((BaseExtractor) entry("a.mp4")).currentResult(),
                new BitmapRequest(app, 64, 64, 0, null)));
    }

    private static void put(ByteBuffer b, int tag, int type, int value) {
        put(b, tag, type, 1, value);
    }

    private static void put(ByteBuffer b, int tag, int type, int count, int value) {
        b.putShort((short) tag).putShort((short) type).putInt(count);
        if (type == 3) {
            b.putShort((short) value).putShort((short) 0);
        } else {
            b.putInt(value);
        }
    }

    /** A little-endian TIFF (as Sony ARW): IFD0 + EXIF IFD + IFD1, JPEG offsets 200/100 and 122/50. */
    private static byte[] arw() {
        ByteBuffer b = ByteBuffer.allocate(300).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
        b.putShort((short) 4);
        put(b, 0x0112, 3, 6);          // orientation: 90 degrees
        put(b, 0x0201, 4, 200);        // full-size JPEG offset
        put(b, 0x0202, 4, 100);        // and length
        put(b, 0x8769, 4, 62);         // EXIF IFD
        b.putInt(92);                    // IFD1
        b.putShort((short) 2);           // EXIF IFD at 62
        put(b, 0xA002, 4, 4000);
        put(b, 0xA003, 4, 3000);
        b.putInt(0);
        b.putShort((short) 2);           // IFD1 at 92: the thumbnail
        put(b, 0x0201, 4, 122);
        put(b, 0x0202, 4, 50);
        b.putInt(0);
        return b.array();
    }

    /** An Olympus ORF: IFD0 + an "OLYMPUS" maker note (offsets from its start) with the thumbnail and a settings IFD. */
    private static byte[] orf() {
        ByteBuffer b = ByteBuffer.allocate(300).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'I').put((byte) 'I').put((byte) 'R').put((byte) 'O').putInt(8);
        b.putShort((short) 4);
        put(b, 0x0100, 4, 4000);
        put(b, 0x0101, 4, 3000);
        put(b, 0x0112, 3, 8);          // orientation: 270 degrees
        put(b, 0x927C, 7, 238, 62);    // maker note at 62
        b.putInt(0);
        b.put("OLYMPUS".getBytes()).put((byte) 0).put((byte) 'I').put((byte) 'I').putShort((short) 3);
        b.putShort((short) 2);           // maker note IFD at 74
        put(b, 0x0100, 7, 20, 100);    // thumbnail at 62 + 100
        put(b, 0x2020, 4, 60);         // settings IFD at 62 + 60
        b.putInt(0);
        b.position(122);
        b.putShort((short) 2);
        put(b, 0x0101, 4, 200);        // preview at 62 + 200
        put(b, 0x0102, 4, 30);
        b.putInt(0);
        return b.array();
    }

    @Test
    public void orfMakerNoteGivesThumbnailAndPreview() throws Exception {
        File file = tmp.newFile("a.orf");
        Files.write(file.toPath(), orf());
        MediaEntry entry = MetaFileTypes.createFile(new LocalFileHandle(file), app);
        assertTrue(entry instanceof SubIfdParser);
        SubIfdParser raw = (SubIfdParser) entry;

        assertNull(raw.parseInfo(false));
        assertEquals(4000, raw.getSize().width);
        assertEquals(270, raw.rotatedInfo.getRotation());
        OffsetValue thumbnail = (OffsetValue) raw.extractor;
        assertEquals(162, thumbnail.offset);
        assertEquals(20, thumbnail.length);
        OffsetValue preview = (OffsetValue) raw.exifDirectory;
        assertEquals(262, preview.offset);
        assertEquals(30, preview.length);
    }

    @Test
    public void arwGivesPreviewSizeAndRotation() throws Exception {
        File file = tmp.newFile("a.arw");
        Files.write(file.toPath(), arw());
        MediaEntry entry = MetaFileTypes.createFile(new LocalFileHandle(file), app);
        assertTrue(entry instanceof MakerNoteIfdParser);
        MakerNoteIfdParser raw = (MakerNoteIfdParser) entry;

        assertNull(raw.parseInfo(false));
        assertEquals(4000, raw.getSize().width);
        assertEquals(3000, raw.getSize().height);
        assertEquals(90, raw.rotatedInfo.getRotation());
        OffsetValue preview = (OffsetValue) raw.extractor;
        assertEquals(122, preview.offset);
        assertEquals(50, preview.length);
        OffsetValue full = (OffsetValue) raw.exifDirectory;
        assertEquals(200, full.offset);
        assertEquals(100, full.length);
        assertEquals(90, full.getRotation());
        // the info screen's RAW branch: the camera item carries the size
        assertShows(info(raw, 3), "12.0 MP (4000x3000)");
        // the RAW data itself goes to the RAW decoder ("libRaw" setting: when there is no preview)
        assertTrue(DecoderRegistry.createDecodeTask(new ImageInfoWrapper(raw.rotatedInfo, raw.findSource(raw.rotatedInfo)),
                new BitmapRequest(app, 64, 64, 0, null)) instanceof RawBitmapTask);
    }
}
