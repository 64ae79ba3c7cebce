package fat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import exfat.FatVolume;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import storage.file.FileNode;
import storage.file.FileSystemType;

/**
 * FAT16 and FAT32 images made by mkfs.vfat and filled with mtools; mounted, listed, read and
 * written through the volume, then checked with fsck.vfat and read back with mtools.
 */
public class FatVolumeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** fsck.vfat -n findings; the FAT32 FSInfo free count, which the app never keeps, is not one. */
    static List<String> fsckProblems(File image) throws Exception {
        List<String> problems = new ArrayList<>();
        for (String line : FsFixture.output("fsck.vfat", "-n", image.getPath()).split("\n")) {
            if (!(line.isBlank() || line.startsWith("fsck.fat") || line.contains(" files, ")
                    || line.contains("Leaving filesystem unchanged") || line.contains("Free cluster summary wrong")
                    || line.contains("Auto-correcting"))) {
                problems.add(line);
            }
        }
        return problems;
    }

    @Test
    public void fat32ListsAndReads() throws Exception {
        FatVolume volume = FsFixture.mountFat32(folder.getRoot());
        assertEquals(FileSystemType.FAT32, volume.getVolume());
        FileNode root = volume.getRoot();
        assertEquals(Arrays.asList("hello.txt", "DIR"), FsFixture.names(root));
        // The root's label entry, read while listing, gives the name.
        assertEquals("FSTESTDRIVE", volume.getName());
        FileNode dir = root.getChild("DIR");
        assertTrue(dir.isDirectory());
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.bin"), FsFixture.names(dir));
        assertArrayEquals(FsFixture.pattern(70000), FsFixture.read(dir.getChild("c.bin")));
        assertEquals("b".repeat(5000), new String(FsFixture.read(dir.getChild("b.txt")), StandardCharsets.US_ASCII));
    }

    /** Create, write, truncate, mkdir, rename, move and delete in dir, unmount, then check with the tools. */
    static void writeJob(FatVolume volume, FileNode dir, File image, String mtoolsDir) throws Exception {
        byte[] data = FsFixture.pattern(9000);
        FileNode file = dir.getChild("New File.txt");
        FsFixture.write(file, FsFixture.pattern(70000));
        // truncating frees the clusters past the new end
        try (FileChannel channel = file.openWriteChannel()) {
            channel.truncate(data.length);
        }
        // emptied and written again, as a playlist is saved
        FileNode list = dir.getChild("list.m3u");
        FsFixture.write(list, FsFixture.pattern(3000));
        try (FileChannel channel = list.openWriteChannel()) {
            channel.truncate(0);
            channel.write(ByteBuffer.wrap(data));
        }
        FileNode sub = dir.getChild("Sub Folder");
        sub.mkdir();
        byte[] hello = FsFixture.read(dir.getChild("hello.txt"));
        dir.getChild("hello.txt").setName("renamed.txt");
        FileNode renamed = dir.getChild("renamed.txt");
        assertTrue(renamed.moveTo(sub.getChild("moved.txt")));
        // a folder with a file in it is moved, and its file is renamed through it
        assertTrue(sub.moveTo(dir.getChild("Moved Folder")));
        dir.getChild("Moved Folder").getChild("moved.txt").setName("kept.txt");
        dir.getChild("a.txt").delete();
        volume.getError();

        assertEquals(new ArrayList<String>(), fsckProblems(image));
        File copy = new File(image.getParentFile(), "copy.bin");
        FsFixture.run("mcopy", "-n", "-i", image.getPath(), mtoolsDir + "New File.txt", copy.getPath());
        assertArrayEquals(data, java.nio.file.Files.readAllBytes(copy.toPath()));
        FsFixture.run("mcopy", "-n", "-i", image.getPath(), mtoolsDir + "list.m3u", copy.getPath());
        assertArrayEquals(data, java.nio.file.Files.readAllBytes(copy.toPath()));
        FsFixture.run("mcopy", "-n", "-i", image.getPath(), mtoolsDir + "Moved Folder/kept.txt", copy.getPath());
        assertArrayEquals(hello, java.nio.file.Files.readAllBytes(copy.toPath()));
        String listing = FsFixture.output("mdir", "-i", image.getPath(), mtoolsDir);
        assertTrue(listing, listing.contains("Moved Folder") && !listing.contains("Sub Folder"));
        assertFalse(listing, listing.contains("a        txt") || listing.contains("hello    txt")
                || listing.contains("renamed  txt"));
    }

    @Test
    public void fat32WritesInAFolder() throws Exception {
        FatVolume volume = FsFixture.mountFat32(folder.getRoot());
        FileNode dir = volume.getRoot().getChild("DIR");
        // free space: one 512-byte cluster per 512 bytes written
        long free = dir.getFreeSpace();
        FsFixture.write(dir.getChild("hello.txt"), "hi".getBytes(StandardCharsets.US_ASCII));
        assertEquals(free - 512, dir.getFreeSpace());
        writeJob(volume, dir, new File(folder.getRoot(), "vfat.img"), "::/DIR/");
    }

    /** FAT16 keeps its root in a fixed region, and its label at another place of the boot sector. */
    @Test
    public void fat16WritesInTheRoot() throws Exception {
        File image = FsFixture.fatImage(folder.getRoot(), "-F", "16");
        FatVolume volume = FsFixture.mount(image);
        assertEquals(FileSystemType.FAT16, volume.getVolume());
        assertEquals("FSTESTDRIVE", volume.getName());
        // capacity and free space, as fsck.vfat counts them
        java.util.regex.Matcher counts = java.util.regex.Pattern.compile("(\\d+) bytes per cluster[\\s\\S]*, (\\d+)/(\\d+) clusters")
                .matcher(FsFixture.output("fsck.vfat", "-n", "-v", image.getPath()));
        assertTrue(counts.find());
        long cluster = Long.parseLong(counts.group(1));
        long clusters = Long.parseLong(counts.group(3));
        assertEquals(clusters * cluster, volume.getRoot().getTotalSpace());
        assertEquals((clusters - Long.parseLong(counts.group(2))) * cluster, volume.getRoot().getFreeSpace());
        FsFixture.write(volume.getRoot().getChild("a.txt"), "a".getBytes(StandardCharsets.US_ASCII));
        writeJob(volume, volume.getRoot(), image, "::/");
    }

    /** A name that fits 8.3 with a Latin-1 letter above 0x7F is kept in the short entry alone and lists back as written. */
    @Test
    public void accentedShortNameReadsBack() throws Exception {
        File image = FsFixture.fatImage(folder.getRoot());
        FatVolume volume = FsFixture.mount(image);
        FsFixture.write(volume.getRoot().getChild("caf\u00e9.txt"), "menu".getBytes(StandardCharsets.US_ASCII));
        volume.getError();
        volume = FsFixture.mount(image);
        assertEquals(Arrays.asList("hello.txt", "DIR", "caf\u00e9.txt"), FsFixture.names(volume.getRoot()));
        assertEquals("menu", new String(FsFixture.read(volume.getRoot().getChild("caf\u00e9.txt")), StandardCharsets.US_ASCII));
    }

    /** A name of more than 195 characters takes more than 15 long-name slots and lists back whole. */
    @Test
    public void nameOfSixteenSlotsReadsBack() throws Exception {
        File image = FsFixture.fatImage(folder.getRoot());
        String name = "n".repeat(200) + ".txt";
        FsFixture.write(FsFixture.mount(image).getRoot().getChild(name), "long".getBytes(StandardCharsets.US_ASCII));
        FatVolume volume = FsFixture.mount(image);
        assertEquals(Arrays.asList("hello.txt", "DIR", name), FsFixture.names(volume.getRoot()));
        assertEquals("long", new String(FsFixture.read(volume.getRoot().getChild(name)), StandardCharsets.US_ASCII));
    }

    /** FAT16 entries are unsigned: a chain through clusters at or above 0x8000 reads whole. */
    @Test
    public void fat16ChainAboveCluster0x8000() throws Exception {
        File image = new File(folder.getRoot(), "big16.img");
        FsFixture.run("truncate", "-s", "48M", image.getPath());
        FsFixture.run("mkfs.vfat", "-F", "16", "-s", "2", image.getPath());
        File filler = folder.newFile("filler");
        FsFixture.run("truncate", "-s", "33M", filler.getPath());
        File tail = folder.newFile("tail");
        java.nio.file.Files.write(tail.toPath(), FsFixture.pattern(5000));
        FsFixture.run("mcopy", "-i", image.getPath(), filler.getPath(), "::/filler");
        FsFixture.run("mcopy", "-i", image.getPath(), tail.getPath(), "::/tail");
        FatVolume volume = FsFixture.mount(image);
        assertArrayEquals(FsFixture.pattern(5000), FsFixture.read(volume.getRoot().getChild("tail")));
    }

    /** A listing read again is found in the cache: 40 folders listed twice keep one listing each, beside the root's. */
    @Test
    public void listingsReadAgainAreFoundInTheCache() throws Exception {
        FatVolume volume = FsFixture.mount(FsFixture.fatImage(folder.getRoot()));
        FileNode root = volume.getRoot();
        for (int i = 0; i < 40; i++) {
            root.getChild("folder" + i).mkdir();
        }
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 40; i++) {
                assertEquals(new ArrayList<String>(), FsFixture.names(root.getChild("folder" + i)));
            }
        }
        assertEquals(41, volume.childCache.size());
    }

    /** Deleting a folder that holds files fails and leaves no channel open, which would keep the drive in use. */
    @Test
    public void failedFolderDeleteLeavesNoChannelOpen() throws Exception {
        FatVolume volume = FsFixture.mountFat32(folder.getRoot());
        try {
            volume.getRoot().getChild("DIR").delete();
            fail();
        } catch (Exception e) {
            assertEquals("Directory has children", e.getMessage());
        }
        for (WeakReference<WritableByteChannel> channel : volume.channels) {
            assertFalse(channel.get() != null && channel.get().isOpen());
        }
    }

    /** A drive that returns less than a sector for the boot sector fails the mount with an I/O error. */
    @Test(expected = IOException.class)
    public void shortBootSectorReadFailsTheMount() throws Exception {
        File image = FsFixture.vfatImage(folder.getRoot(), "-F", "16");
        FsFixture.run("truncate", "-s", "1024", image.getPath());
        new FatVolume(0, 4096, FsFixture.open(image), false).sync();
    }
}
