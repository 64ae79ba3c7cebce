/*
 * Each test builds the fixture's FAT32 image in a fresh folder, mounts it read-write and runs
 * batches of file jobs on its root. It then calls check(), which runs fsck.vfat on the image and
 * mounts the image again. Assertions after check() read through that new mount, so they see what
 * the jobs left on the image.
 */
package filecopy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import events.EventBus;
import exfat.FatVolume;
import fat.FsFixture;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import storage.file.FileNode;
import storage.file.LocalFileHandle;

/**
 * The file jobs on a FAT32 volume (fs's fixture image: /hello.txt, /DIR/{a.txt, b.txt, c.bin}), each checked
 * afterwards by fsck.vfat on the image.
 */
public class FatFileJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File image;
    private FatVolume volume;
    private FileNode root;

    @Before
    public void setUp() throws IOException {
        image = FsFixture.fatImage(tmp.newFolder("img"));
        volume = FsFixture.mount(image);
        root = volume.getRoot();
    }

    private static FileOperationBatch run(FileOperationBatch batch) {
        // The bus's executor Runnable::run runs each task on the calling thread, so the batch has
        // finished here and its error is checked at once. Every job in this class should succeed.
        new EventBus(Runnable::run).post(batch);
        assertNull(batch.error);
        return batch;
    }

    private static FileOperationBatch batch() {
        return new FileOperationBatch(new EventBus(Runnable::run));
    }

    /**
     * Unmounts and checks the image with fsck.vfat (the FSInfo free-cluster hint aside); the volume is
     * mounted again for reading.
     */
    private void check() throws Exception {
        volume.getError();
        StringBuilder faults = new StringBuilder();
        // The -n option only reads the image. The banner line, the summary line starting with the
        // image path and the free-cluster-count messages are dropped. Any other line is a fault
        // and fails the test.
        for (String line : FsFixture.output("fsck.vfat", "-n", image.getPath()).split("\n")) {
            if (!line.isBlank() && !line.startsWith("fsck.fat") && !line.startsWith(image.getPath())
                    && !line.contains("Free cluster summary wrong") && !line.contains("Auto-correcting")
                    && !line.contains("Leaving filesystem unchanged")) {
                faults.append(line).append('\n');
            }
        }
        assertEquals("", faults.toString());
        // The new mount replaces volume and root, so nodes are fetched from root again afterwards,
        // as zipThenExtract does for OUT.
        volume = FsFixture.mount(image);
        root = volume.getRoot();
    }

    @Test
    public void copyFolderOffAndBackOnto() throws Exception {
        File phone = tmp.newFolder("phone");
        FileOperationBatch batch = batch();
        // With one 512-byte sector per cluster, c.bin's 70,000 bytes span 137 clusters, so both
        // copies follow a long cluster chain.
        batch.addJob(root.getChild("DIR"), new LocalFileHandle(phone), JobType.COPY);
        run(batch);
        assertArrayEquals(FsFixture.pattern(70000), Files.readAllBytes(new File(phone, "DIR/c.bin").toPath()));

        // Renaming the folder to BACK makes the copy back create a new folder instead of meeting
        // the existing /DIR.
        new File(phone, "DIR").renameTo(new File(phone, "BACK"));
        batch = batch();
        batch.addJob(new LocalFileHandle(new File(phone, "BACK")), root, JobType.COPY);
        run(batch);
        check();
        assertArrayEquals(FsFixture.pattern(70000), FsFixture.read(root.getChild("BACK").getChild("c.bin")));
        assertEquals("b".repeat(5000), new String(FsFixture.read(root.getChild("BACK").getChild("b.txt"))));
    }

    @Test
    public void moveWithinAndOffTheVolume() throws Exception {
        File phone = tmp.newFolder("phone");
        FileOperationBatch batch = batch();
        batch.addJob(root.getChild("hello.txt"), root.getChild("DIR"), JobType.MOVE);
        batch.addJob(root.getChild("DIR").getChild("b.txt"), new LocalFileHandle(phone), JobType.MOVE);
        run(batch);
        check();
        assertFalse(root.getChild("hello.txt").exists());
        assertEquals("hello world\n", new String(FsFixture.read(root.getChild("DIR").getChild("hello.txt"))));
        assertFalse(root.getChild("DIR").getChild("b.txt").exists());
        assertEquals("b".repeat(5000), new String(Files.readAllBytes(new File(phone, "b.txt").toPath())));
    }

    @Test
    public void deleteFolder() throws Exception {
        FileOperationBatch batch = batch();
        batch.addJob(root.getChild("DIR"), null, JobType.DELETE);
        run(batch);
        check();
        // hello.txt must be the only name, so DIR and its three files left no listed entries.
        assertEquals(Arrays.asList("hello.txt"), FsFixture.names(root));
    }

    @Test
    public void renameAndNewFolder() throws Exception {
        FileOperationBatch batch = batch();
        batch.jobs.add(new RenameJob(root.getChild("hello.txt"), "renamed.txt"));
        batch.jobs.add(new CreateDirJob(root, "NEW"));
        run(batch);
        check();
        assertEquals("hello world\n", new String(FsFixture.read(root.getChild("renamed.txt"))));
        assertTrue(root.getChild("NEW").isDirectory());
    }

    @Test
    public void zipThenExtract() throws Exception {
        FileOperationBatch batch = batch();
        // files.zip does not exist yet, and the zip job creates it as its target.
        batch.jobs.add(new ZipJob(Arrays.asList(root.getChild("hello.txt"), root.getChild("DIR")), root.getChild("files.zip")));
        run(batch);
        FileNode out = root.getChild("OUT");
        out.mkdir();
        batch = batch();
        batch.addJob(root.getChild("files.zip"), out, JobType.EXTRACT);
        // The four files are hello.txt plus the three in DIR, and they are counted before the
        // batch runs.
        assertEquals(4, batch.summarize(out, JobType.EXTRACT).fileCount);
        run(batch);
        check();
        out = root.getChild("OUT");
        assertEquals("hello world\n", new String(FsFixture.read(out.getChild("hello.txt"))));
        assertArrayEquals(FsFixture.pattern(70000), FsFixture.read(out.getChild("DIR").getChild("c.bin")));
    }
}
