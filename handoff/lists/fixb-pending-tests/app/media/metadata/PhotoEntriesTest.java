package app.media.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.tiff2.MakerNoteIfdParser;
import app.tiff2.SubIfdParser;
import media.metadata.OffsetValue;
import storage.file.LocalFileHandle;

/** Photo entries as MetaFileTypes makes them: size, rotation, tags and the embedded preview. */
public class PhotoEntriesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void entry(ByteBuffer b, int tag, int type, int value) {
        entry(b, tag, type, 1, value);
    }

    private static void entry(ByteBuffer b, int tag, int type, int count, int value) {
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
        entry(b, 0x0112, 3, 6);          // orientation: 90 degrees
        entry(b, 0x0201, 4, 200);        // full-size JPEG offset
        entry(b, 0x0202, 4, 100);        // and length
        entry(b, 0x8769, 4, 62);         // EXIF IFD
        b.putInt(92);                    // IFD1
        b.putShort((short) 2);           // EXIF IFD at 62
        entry(b, 0xA002, 4, 4000);
        entry(b, 0xA003, 4, 3000);
        b.putInt(0);
        b.putShort((short) 2);           // IFD1 at 92: the thumbnail
        entry(b, 0x0201, 4, 122);
        entry(b, 0x0202, 4, 50);
        b.putInt(0);
        return b.array();
    }

    @Test
    public void jpegEntryReadsExifAndSize() throws Exception {
        MediaEntry entry = MetaFileTypes.createFile(new LocalFileHandle(new File("src/test/resources/media/a.jpg")), null);
        assertTrue(entry instanceof TrackExtractor);
        TrackExtractor jpeg = (TrackExtractor) entry;
        ImageInfo info = jpeg.parseInfo(true);
        assertEquals("Lorsalor", info.make);
        assertEquals("Cam 7", info.model);
        assertEquals(16, jpeg.getSize().width);
        assertEquals(12, jpeg.getSize().height);
    }

    /** An Olympus ORF: IFD0 + an "OLYMPUS" maker note (offsets from its start) with the thumbnail and a settings IFD. */
    private static byte[] orf() {
        ByteBuffer b = ByteBuffer.allocate(300).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'I').put((byte) 'I').put((byte) 'R').put((byte) 'O').putInt(8);
        b.putShort((short) 4);
        entry(b, 0x0100, 4, 4000);
        entry(b, 0x0101, 4, 3000);
        entry(b, 0x0112, 3, 8);          // orientation: 270 degrees
        entry(b, 0x927C, 7, 238, 62);    // maker note at 62
        b.putInt(0);
        b.put("OLYMPUS".getBytes()).put((byte) 0).put((byte) 'I').put((byte) 'I').putShort((short) 3);
        b.putShort((short) 2);           // maker note IFD at 74
        entry(b, 0x0100, 7, 20, 100);    // thumbnail at 62 + 100
        entry(b, 0x2020, 4, 60);         // settings IFD at 62 + 60
        b.putInt(0);
        b.position(122);
        b.putShort((short) 2);
        entry(b, 0x0101, 4, 200);        // preview at 62 + 200
        entry(b, 0x0102, 4, 30);
        b.putInt(0);
        return b.array();
    }

    @Test
    public void orfMakerNoteGivesThumbnailAndPreview() throws Exception {
        File file = tmp.newFile("a.orf");
        Files.write(file.toPath(), orf());
        MediaEntry entry = MetaFileTypes.createFile(new LocalFileHandle(file), null);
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
        MediaEntry entry = MetaFileTypes.createFile(new LocalFileHandle(file), null);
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
    }
}
