/*
 * Tests the NTFS Volume on images made with the ntfs-3g command-line tools. makeImage builds one
 * template per class and stores it, with big.bin's content, in static fields. Most tests copy that
 * template, so writes in one test never reach another; tests that need other sector or cluster
 * sizes format their own image. Each test mounts through Volume, works through the FileNode API,
 * then checks the image with ntfsls, ntfscat and ntfsfix or with a fresh mount.
 */
package ntfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fat.AbstractFatFile;
import fat.CorruptionException;
import fat.FsFixture;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import storage.file.FileNode;

/**
 * NTFS images made with mkntfs and filled with ntfscp; mounted, listed, read and written through
 * the volume, then checked with ntfs-3g's own tools.
 */
public class VolumeTest {

    /**
     * Holds the template shared by all tests for the whole class.
     */
    @ClassRule
    public static TemporaryFolder shared = new TemporaryFolder();

    /**
     * Holds per-test copies and scratch images, which are removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both are set once by makeImage and only read afterwards; big is compared with big.bin read
     * back.
     */
    static File template;
    static byte[] big;

    /** 20 small (resident) files in the root, whose index then needs allocation blocks, and one large file. */
    @BeforeClass
    public static void makeTemplate() throws Exception {
        makeImage(shared.getRoot());
    }

    /**
     * truncate sizes the file and mkntfs -F formats a plain file. Each fileI.txt holds "hello file
     * I", so file13.txt is 11+2 = 13 bytes.
     */
    static void makeImage(File dir) throws Exception {
        template = new File(dir, "template.img");
        run("truncate", "-s", "64M", template.getPath());
        run("mkntfs", "-F", "-Q", "-L", "NTFSTEST", template.getPath());
        for (int i = 1; i <= 20; i++) {
            File small = new File(dir, "s" + i);
            Files.write(small.toPath(), ("hello file " + i).getBytes(StandardCharsets.US_ASCII));
            run("ntfscp", "-q", template.getPath(), small.getPath(), "file" + i + ".txt");
        }
        big = pattern(100000, 7);
        File large = new File(dir, "big");
        Files.write(large.toPath(), big);
        run("ntfscp", "-q", template.getPath(), large.getPath(), "big.bin");
    }

    /**
     * Byte i is the low 8 bits of i*seed + i/251; the i/251 term shifts the values every 251
     * bytes, so the data does not repeat every 256. For seed 7 and i=251: 1757+1 = 1758, low byte
     * 0xDE.
     */
    static byte[] pattern(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * seed + i / 251);
        }
        return bytes;
    }

    /**
     * stderr is merged so a failure message carries the tool's own errors. Output is read fully
     * before waitFor, so the process cannot stall on a full pipe. The sbin directories are put
     * first so those tools are found even when the inherited PATH lacks them.
     */
    static String run(String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("PATH", "/sbin:/usr/sbin:/bin:/usr/bin:" + System.getenv("PATH"));
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(Arrays.toString(command) + " failed: " + output);
        }
        return output;
    }

    File copyImage() throws IOException {
        return copyImage("ntfs.img");
    }

    File copyImage(String name) throws IOException {
        File image = new File(folder.getRoot(), name);
        // REPLACE_EXISTING lets a test copy the template again under the same name.
        Files.copy(template.toPath(), image.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return image;
    }

    static Volume mount(File image, boolean readOnly) throws IOException {
        return mount(image, 512, readOnly);
    }

    /** As BackgroundTask mounts a partition that starts at 0. */
    static Volume mount(File image, int sectorSize, boolean readOnly) throws IOException {
        // The partition starts at byte 0 of the image; sync runs before the volume is handed to
        // callers.
        Volume volume = new Volume(0, sectorSize, FsFixture.open(image), readOnly);
        volume.sync();
        return volume;
    }

    /**
     * Linear search that returns null for a missing name, so a lookup that fails turns into a
     * NullPointerException at the caller.
     */
    static FileNode child(FileNode dir, String name) {
        for (FileNode node : dir.getChildren()) {
            if (node.getName().equals(name)) {
                return node;
            }
        }
        return null;
    }

    static void write(Volume volume, FileNode dir, String name, byte[] data) throws IOException {
        // The parent must be an AbstractFatFile for createChild; the positional write puts the
        // data at offset 0.
        FileChannel channel = volume.createChild((AbstractFatFile) dir, name).openWriteChannel();
        channel.write(ByteBuffer.wrap(data), 0);
        channel.close();
    }

    @Test
    public void mountsListsAndReads() throws Exception {
        File image = copyImage();
        Volume volume = mount(image, true);
        assertEquals("NTFSTEST", volume.getName());
        // the id is the volume's serial number, at 72 of the boot sector
        try (java.io.RandomAccessFile boot = new java.io.RandomAccessFile(image, "r")) {
            boot.seek(72);
            // The serial is stored little-endian, while readLong reads big-endian, so reverseBytes
            // converts it before the compare.
            assertEquals(Long.reverseBytes(boot.readLong()), volume.getSize());
        }
        FileNode root = volume.getRoot();
        List<String> names = FsFixture.names(root);
        // the metafiles and the root's own entry are not listed
        assertEquals(21, names.size());
        assertTrue(names.contains("file20.txt"));
        assertFalse(names.contains("$MFT"));
        FileNode small = child(root, "file13.txt");
        assertEquals(13, small.getLength());
        assertFalse(small.isDirectory());
        assertEquals("hello file 13", new String(FsFixture.read(small), StandardCharsets.US_ASCII));
        assertArrayEquals(big, FsFixture.read(child(root, "big.bin")));
        volume.getError();
    }

    @Test
    public void writesWhatNtfs3gReadsBack() throws Exception {
        File image = copyImage();
        Volume volume = mount(image, false);
        FileNode root = volume.getRoot();
        byte[] large = pattern(50000, 3);
        write(volume, root, "new.txt", "resident".getBytes(StandardCharsets.US_ASCII));
        write(volume, root, "large.bin", large);
        FileNode folderNode = volume.createChild((AbstractFatFile) root, "Folder");
        folderNode.mkdir();
        assertTrue(child(root, "Folder").isDirectory());
        // enough names to split the folder's index root into blocks and to grow the MFT
        for (int i = 0; i < 40; i++) {
            write(volume, folderNode, "n" + i + ".txt", ("data " + i).getBytes(StandardCharsets.US_ASCII));
        }
        child(root, "file5.txt").setName("renamed5.txt");
        child(root, "file4.txt").moveTo(volume.createChild((AbstractFatFile) folderNode, "moved.txt"));
        child(root, "file3.txt").delete();
        child(root, "big.bin").delete();
        assertEquals(41, FsFixture.names(folderNode).size());
        volume.getError();

        String path = image.getPath();
        List<String> rootNames = Arrays.asList(run("ntfsls", path).split("\n"));
        assertTrue(rootNames.containsAll(Arrays.asList("new.txt", "large.bin", "Folder", "renamed5.txt")));
        assertFalse(rootNames.contains("file3.txt") || rootNames.contains("file4.txt") || rootNames.contains("file5.txt")
                || rootNames.contains("big.bin"));
        // ntfsls -p is expected to print 42 lines for the 41 names the volume lists.
        assertEquals(42, run("ntfsls", "-p", "/Folder", path).split("\n").length);
        assertEquals("resident", run("ntfscat", path, "new.txt"));
        assertEquals("data 33", run("ntfscat", path, "Folder/n33.txt"));
        assertEquals("hello file 4", run("ntfscat", path, "Folder/moved.txt"));
        File out = folder.newFile("large.out");
        // run decodes output as UTF-8 text, which would change arbitrary bytes, so the file goes
        // through od as hex. -v keeps repeated lines, and whitespace is stripped before the
        // compare with hexDump.
        Files.write(out.toPath(), run("sh", "-c", "ntfscat " + path + " large.bin | od -An -v -tx1").getBytes(StandardCharsets.US_ASCII));
        assertEquals(hexDump(large), new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII).replaceAll("\\s+", ""));
        // ntfsfix -n checks without writing to the image.
        assertTrue(run("ntfsfix", "-n", path).contains("processed successfully"));

        // and the volume itself reads back what it wrote after a fresh mount
        Volume again = mount(image, true);
        assertArrayEquals(large, FsFixture.read(child(again.getRoot(), "large.bin")));
        assertEquals("data 39", new String(FsFixture.read(child(child(again.getRoot(), "Folder"), "n39.txt")), StandardCharsets.US_ASCII));
    }

    /**
     * 4096-byte sectors give 4096-byte records, whose update sequence array is longer; with
     * clusters larger than an index block, block VCNs count 512-byte units, not blocks.
     */
    @Test
    public void writesWithLargeRecordsAndClusters() throws Exception {
        File image = new File(folder.getRoot(), "large.img");
        run("truncate", "-s", "64M", image.getPath());
        // 4096-byte sectors and 65536-byte clusters; every mount below passes 4096 to match the
        // formatted sector size.
        run("mkntfs", "-F", "-Q", "-s", "4096", "-c", "65536", image.getPath());
        Volume volume = mount(image, 4096, false);
        FileNode dir = volume.createChild((AbstractFatFile) volume.getRoot(), "Many");
        dir.mkdir();
        for (int i = 0; i < 60; i++) {
            write(volume, dir, "n" + i + ".txt", new byte[] {(byte) i});
        }
        volume.getError();
        // a fresh mount reads the blocks from disk before it removes names
        volume = mount(image, 4096, false);
        dir = child(volume.getRoot(), "Many");
        for (int i = 50; i < 60; i++) {
            child(dir, "n" + i + ".txt").delete();
        }
        volume.getError();
        // Deleting n50 to n59 leaves 50 names, and ntfsls -p gives one line more, as in the Folder
        // check.
        assertEquals(51, run("ntfsls", "-p", "/Many", image.getPath()).split("\n").length);
        assertTrue(run("ntfsfix", "-n", image.getPath()).contains("processed successfully"));
        assertEquals(50, FsFixture.names(child(mount(image, 4096, true).getRoot(), "Many")).size());
    }

    /**
     * Truncating: an emptied small (resident) file reads back empty, and a file grown and cut back in one open
     * keeps the clusters it still holds, so a file filling the rest of the volume does not overwrite them.
     */
    @Test
    public void truncatesFiles() throws Exception {
        // A 4 MiB volume keeps the free space small enough for fill.bin to take nearly all of it.
        File image = new File(folder.getRoot(), "small.img");
        run("truncate", "-s", "4M", image.getPath());
        run("mkntfs", "-F", "-Q", image.getPath());
        Volume volume = mount(image, false);
        FileNode root = volume.getRoot();
        write(volume, root, "note.txt", "resident".getBytes(StandardCharsets.US_ASCII));
        byte[] data = pattern(50000, 3);
        write(volume, root, "log.bin", data);
        try (FileChannel channel = child(root, "note.txt").openWriteChannel()) {
            channel.truncate(0);
        }
        try (FileChannel channel = child(root, "log.bin").openWriteChannel()) {
            // Writing at offset 50000 appends a second copy, so the file grows to 100000 bytes;
            // truncate(70000) then keeps the first copy plus 20000 bytes of the second.
            channel.write(ByteBuffer.wrap(data), data.length);
            channel.truncate(70000);
        }
        // nearly all the free space (getFreeSpace), so the allocator wraps round to the clusters before log.bin's end
        write(volume, root, "fill.bin", new byte[(int) volume.getFreeSpace() - 4096]);
        volume.getError();

        assertEquals("", run("ntfscat", image.getPath(), "note.txt"));
        byte[] expected = Arrays.copyOf(data, 70000);
        // The expected content is data[0..50000) followed by data[0..20000), 70000 bytes in all.
        System.arraycopy(data, 0, expected, data.length, 70000 - data.length);
        assertArrayEquals(expected, FsFixture.read(child(mount(image, true).getRoot(), "log.bin")));
        assertTrue(run("ntfsfix", "-n", image.getPath()).contains("processed successfully"));
    }

    static String hexDump(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Two lowercase hex digits per byte, the same form od -tx1 prints.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    @Test
    public void refusesWritesWhenReadOnlyAndFoldersWithChildren() throws Exception {
        Volume readOnly = mount(copyImage(), true);
        try {
            readOnly.createChild((AbstractFatFile) readOnly.getRoot(), "x.txt").openWriteChannel();
            fail("wrote on a read-only volume");
        } catch (Exception expected) {
            assertTrue(expected instanceof IOException);
            assertEquals("Read Only", expected.getMessage());
        }
        // Uses a separate copy, so it does not overwrite the image the read-only volume has open.
        Volume volume = mount(copyImage("other.img"), false);
        FileNode dir = volume.createChild((AbstractFatFile) volume.getRoot(), "Full");
        dir.mkdir();
        write(volume, dir, "inside.txt", new byte[] {1});
        try {
            child(volume.getRoot(), "Full").delete();
            fail("deleted a folder with children");
        } catch (Exception expected) {
            assertTrue(expected instanceof IOException);
            assertTrue(expected.getMessage().contains("children"));
        }
        // The refused delete must leave the folder listed.
        assertNotNull(child(volume.getRoot(), "Full"));
    }

    @Test(expected = CorruptionException.class)
    public void rejectsWhatIsNotNtfs() throws Exception {
        File image = folder.newFile("zero.img");
        // One MiB of zero bytes carries no NTFS boot sector, so mounting must throw
        // CorruptionException.
        Files.write(image.toPath(), new byte[1 << 20]);
        mount(image, true);
    }
}
