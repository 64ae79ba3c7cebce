/*
 * Round-trips an exFAT image between the volume code and the mkfs.exfat, fsck.exfat and dump.exfat
 * tools. mkfs.exfat creates the image, the volume writes, truncates, renames, deletes and moves
 * files, fsck.exfat checks the result, and a new mount lists and reads it back; the second test
 * fills the volume completely. NameHasher.instance is set to UpcaseNameHasher before each mount,
 * so the volume uses that hasher for the names it writes.
 */
package exfat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fat.FsFixture;
import java.io.File;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import storage.file.FileNode;
import storage.file.FileSystemType;

/**
 * An exFAT image made by mkfs.exfat, written (and truncated) through the volume (with the name hash the app
 * installs), checked with fsck.exfat, then mounted again, listed and read.
 */
public class ExFatVolumeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call builds a new volume over the image, so mounting again after the writes reads what
     * is on disk, not the earlier volume's state.
     */
    static ExFatVolume2 mount(File image) throws Exception {
        ExFatVolume2 volume = new ExFatVolume2(0, 512, FsFixture.open(image), false);
        volume.sync();
        return volume;
    }

    @Test
    public void writesThenListsAndReads() throws Exception {
        NameHasher.instance = new UpcaseNameHasher();
        File image = new File(folder.getRoot(), "exfat.img");
        FsFixture.run("truncate", "-s", "64M", image.getPath());
        FsFixture.run("mkfs.exfat", "-L", "EXTEST", image.getPath());
        ExFatVolume2 volume = mount(image);
        assertEquals(FileSystemType.EXFAT, volume.getVolume());
        FileNode dir = volume.getRoot().getChild("Sub Folder");
        dir.mkdir();
        for (int i = 0; i < 3; i++) {
            // The sizes are 70000, 70001 and 70002, so each file's content shows which file it
            // came from.
            FsFixture.write(dir.getChild("file" + i + ".bin"), FsFixture.pattern(70000 + i));
        }
        try (java.nio.channels.FileChannel channel = dir.getChild("file0.bin").openWriteChannel()) {
            channel.truncate(1000);
        }
        dir.getChild("file1.bin").setName("Renamed File.bin");
        dir.getChild("file2.bin").delete();
        volume.getRoot().getChild("top.txt").mkdir();
        FsFixture.write(volume.getRoot().getChild("top.bin"), FsFixture.pattern(10));
        volume.getRoot().getChild("top.bin").moveTo(dir.getChild("moved.bin"));
        // emptied and written again, as a playlist is saved
        try (java.nio.channels.FileChannel channel = dir.getChild("moved.bin").openWriteChannel()) {
            channel.truncate(0);
            channel.write(java.nio.ByteBuffer.wrap(FsFixture.pattern(9000)));
        }
        volume.getError();

        String fsck = FsFixture.output("fsck.exfat", "-n", image.getPath());
        // Expected after the writes: the three directories are the root, Sub Folder and top.txt
        // (made with mkdir), and the three files are file0.bin, moved.bin and Renamed File.bin.
        assertTrue(fsck, fsck.contains("clean. directories 3, files 3"));
        volume = mount(image);
        // top.bin was moved into Sub Folder, so the root lists only two entries.
        assertEquals(Arrays.asList("Sub Folder", "top.txt"), FsFixture.names(volume.getRoot()));
        // the label is the root's label entry
        assertEquals("EXTEST", volume.getName());
        dir = volume.getRoot().getChild("Sub Folder");
        assertEquals(Arrays.asList("file0.bin", "moved.bin", "Renamed File.bin"), FsFixture.names(dir));
        assertArrayEquals(FsFixture.pattern(70001), FsFixture.read(dir.getChild("Renamed File.bin")));
        // file0.bin was cut from 70000 to 1000 bytes, and its first 1000 bytes of pattern survive.
        assertArrayEquals(FsFixture.pattern(1000), FsFixture.read(dir.getChild("file0.bin")));
        assertArrayEquals(FsFixture.pattern(9000), FsFixture.read(dir.getChild("moved.bin")));
        // capacity and free space as dump.exfat counts them
        String dump = FsFixture.output("dump.exfat", image.getPath());
        // (?s) lets . match newlines, so replaceAll reduces the whole dump to the single captured
        // number.
        long cluster = Long.parseLong(dump.replaceAll("(?s).*Cluster size:\\s+(\\d+).*", "$1"));
        // Total space is the cluster size times the total cluster count; for example, 4096-byte
        // clusters × 16000 clusters gives 65536000 bytes.
        assertEquals(cluster * Long.parseLong(dump.replaceAll("(?s).*Total Clusters:\\s+(\\d+).*", "$1")), volume.getRoot().getTotalSpace());
        assertEquals(cluster * Long.parseLong(dump.replaceAll("(?s).*Free Clusters:\\s+(\\d+).*", "$1")), volume.getRoot().getFreeSpace());
    }

    /** Clusters run from 2 to ClusterCount + 1: a file as large as the free space fills every one of them. */
    @Test
    public void fillsTheLastClusters() throws Exception {
        NameHasher.instance = new UpcaseNameHasher();
        File image = new File(folder.getRoot(), "full.img");
        FsFixture.run("truncate", "-s", "8M", image.getPath());
        FsFixture.run("mkfs.exfat", image.getPath());
        ExFatVolume2 volume = mount(image);
        // The int cast holds because the free space of an 8M image is well under 2^31.
        int free = (int) volume.getRoot().getFreeSpace();
        FsFixture.write(volume.getRoot().getChild("all.bin"), FsFixture.pattern(free));
        assertEquals(0, volume.getRoot().getFreeSpace());
        volume.getError();
        assertTrue(FsFixture.output("fsck.exfat", "-n", image.getPath()).contains("clean"));
        // The fresh mount reads the file back from disk, so the full last cluster is checked as it
        // was stored.
        assertArrayEquals(FsFixture.pattern(free), FsFixture.read(mount(image).getRoot().getChild("all.bin")));
    }
}
