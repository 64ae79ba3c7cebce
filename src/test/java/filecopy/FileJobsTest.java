/*
 * Each test builds a small tree in src on local storage (a.txt, DIR/big.bin, DIR/SUB/c.txt), wraps
 * files in LocalFileHandle nodes, adds jobs to a batch and posts it on an inline EventBus. Where a
 * test checks the counts the batch plans from its sources, it calls summarize() before run().
 * run() only asserts that the batch finished. Each test checks error itself, because the last two
 * expect one.
 */
package filecopy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import events.EventBus;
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

/** The file jobs run through a batch, as the action model posts them, on a phone-storage folder. */
public class FileJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File src;
    private File dest;
    private final byte[] big = new byte[200_000];

    @Before
    public void setUp() throws IOException {
        // big's 200,000 bytes follow a formula of i rather than being zero, so the comparisons
        // below check content, not just length.
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i * 31 + i / 251);
        }
        src = tmp.newFolder("src");
        dest = tmp.newFolder("dest");
        Files.write(new File(src, "a.txt").toPath(), "a".getBytes());
        new File(src, "DIR/SUB").mkdirs();
        Files.write(new File(src, "DIR/big.bin").toPath(), big);
        Files.write(new File(src, "DIR/SUB/c.txt").toPath(), "c".getBytes());
    }

    private static FileNode node(File f) {
        return new LocalFileHandle(f);
    }

    private static FileOperationBatch run(FileOperationBatch batch) {
        new EventBus(Runnable::run).post(batch);
        assertTrue(batch.done);
        return batch;
    }

    private static FileOperationBatch batch() {
        return new FileOperationBatch(new EventBus(Runnable::run));
    }

    private static byte[] read(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void copyFolderKeepsSourceAndCounts() throws IOException {
        FileOperationBatch batch = batch();
        batch.addJob(node(new File(src, "DIR")), node(dest), JobType.COPY);
        TransferStats stats = batch.summarize(node(dest), JobType.COPY);
        // DIR holds two files, big.bin and c.txt, and two folders, DIR itself and SUB. bytesTotal
        // is the negated sum of the file sizes, 200,000 + 1 = 200,001.
        assertEquals(2, stats.fileCount);
        assertEquals(2, stats.dirCount);
        assertEquals(-(big.length + 1), stats.bytesTotal);
        assertNull(run(batch).error);
        assertArrayEquals(big, read(new File(dest, "DIR/big.bin")));
        assertArrayEquals("c".getBytes(), read(new File(dest, "DIR/SUB/c.txt")));
        assertTrue(new File(src, "DIR/big.bin").exists());
    }

    @Test
    public void copySkipsExistingTargetUnlessChosen() throws IOException {
        Files.write(new File(dest, "a.txt").toPath(), "old".getBytes());
        FileOperationBatch batch = batch();
        batch.addJob(node(new File(src, "a.txt")), node(dest), JobType.COPY);
        // The existing dest/a.txt is the one pending conflict. With overwrites empty, the copy
        // leaves its old content in place.
        assertEquals(1, batch.summarize(node(dest), JobType.COPY).pending.size());
        run(batch);
        assertArrayEquals("old".getBytes(), read(new File(dest, "a.txt")));

        batch = batch();
        batch.addJob(node(new File(src, "a.txt")), node(dest), JobType.COPY);
        // A new handle for the same path marks the overwrite, so the batch must match targets by
        // value, not by being the same object.
        batch.overwrites.add(node(new File(dest, "a.txt")));
        run(batch);
        assertArrayEquals("a".getBytes(), read(new File(dest, "a.txt")));
    }

    @Test
    public void moveFolderRemovesSource() throws IOException {
        FileOperationBatch batch = batch();
        batch.addJob(node(new File(src, "DIR")), node(dest), JobType.MOVE);
        assertNull(run(batch).error);
        assertArrayEquals(big, read(new File(dest, "DIR/big.bin")));
        assertTrue(new File(dest, "DIR/SUB/c.txt").exists());
        // The move removes the whole source folder, not only its files.
        assertFalse(new File(src, "DIR").exists());
    }

    @Test
    public void deleteFileAndFolder() throws IOException {
        FileOperationBatch batch = batch();
        batch.addJob(node(new File(src, "a.txt")), null, JobType.DELETE);
        batch.addJob(node(new File(src, "DIR")), null, JobType.DELETE);
        assertNull(run(batch).error);
        // An empty src shows that DIR was deleted along with SUB and both files inside.
        assertEquals(0, src.list().length);
    }

    @Test
    public void renameAndNewFolder() throws IOException {
        FileOperationBatch batch = batch();
        batch.jobs.add(new RenameJob(node(new File(src, "a.txt")), "b.txt"));
        batch.jobs.add(new CreateDirJob(node(src), "NEW"));
        assertNull(run(batch).error);
        assertArrayEquals("a".getBytes(), read(new File(src, "b.txt")));
        assertFalse(new File(src, "a.txt").exists());
        assertTrue(new File(src, "NEW").isDirectory());
    }

    @Test
    public void zipThenExtract() throws IOException {
        FileOperationBatch batch = batch();
        FileNode zip = node(new File(dest, "files.zip"));
        // The folder goes in under its own name, so the archive keeps paths such as DIR/SUB/c.txt,
        // which are restored below.
        batch.jobs.add(new ZipJob(Arrays.asList(node(new File(src, "a.txt")), node(new File(src, "DIR"))), zip));
        assertNull(run(batch).error);

        File out = new File(dest, "out");
        out.mkdir();
        batch = batch();
        batch.addJob(node(new File(dest, "files.zip")), node(out), JobType.EXTRACT);
        TransferStats stats = batch.summarize(node(out), JobType.EXTRACT);
        // Three files are planned: a.txt, big.bin and c.txt.
        assertEquals(3, stats.fileCount);
        assertNull(run(batch).error);
        assertArrayEquals("a".getBytes(), read(new File(out, "a.txt")));
        assertArrayEquals(big, read(new File(out, "DIR/big.bin")));
        assertArrayEquals("c".getBytes(), read(new File(out, "DIR/SUB/c.txt")));
    }

    @Test
    public void shortCopyIsAnErrorAndLeavesNoTarget() throws IOException {
        // The source claims more bytes than it holds, as a file cut while it is copied does.
        FileNode shrunk = new LocalFileHandle(new File(src, "DIR/big.bin")) {
            @Override
            public long getLength() {
                // The handle claims 200,010 bytes while the file holds 200,000, so the copy ends
                // 10 bytes short.
                return big.length + 10;
            }
        };
        FileOperationBatch batch = batch();
        batch.addJob(shrunk, node(dest), JobType.COPY);
        run(batch);
        // The short copy must fail with IOException and remove its partial dest/big.bin. The file
        // lands at dest's top level because the source was a file, not DIR.
        assertTrue(batch.error instanceof IOException);
        assertFalse(new File(dest, "big.bin").exists());
    }

    @Test
    public void extractRejectsNamesLeavingTheFolder() throws IOException {
        File zip = new File(src, "evil.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            // Going up with ../ from dest leads to the temporary root, which is where the
            // assertion below looks for an escaped file.
            out.putNextEntry(new java.util.zip.ZipEntry("../escaped.txt"));
            out.write('x');
            out.closeEntry();
        }
        FileOperationBatch batch = batch();
        batch.addJob(node(zip), node(dest), JobType.EXTRACT);
        run(batch);
        // Extraction must reject the entry with ZipException rather than write outside the target
        // folder.
        assertTrue(batch.error instanceof java.util.zip.ZipException);
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }
}
