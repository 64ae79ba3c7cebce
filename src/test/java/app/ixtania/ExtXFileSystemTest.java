/*
 * Builds 64 MiB ext images with mke2fs, fills them through debugfs scripts, and mounts them with
 * ExtXFileSystem over FsFixture.open. The tests then check what the mount reports: directory
 * listings, file bytes, a sparse file's hole, a modification time and a device node. Every test
 * goes through image() to make the file system, debugfs (or a debugfs script) to add content, and
 * mount() to open it.
 */
package app.ixtania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import fat.FsFixture;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import storage.file.FileNode;
import storage.file.FileSystemType;

/**
 * ext images made by mke2fs and filled with debugfs, mounted read-only, listed and read.
 */
public class ExtXFileSystemTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * truncate first makes a 64 MiB file, so mke2fs sizes the file system from it. The caller's
     * options go between "-q -F" and the path, so they can choose the type and the block size.
     */
    File image(String... options) throws Exception {
        File image = new File(folder.getRoot(), "ext.img");
        FsFixture.run("truncate", "-s", "64M", image.getPath());
        List<String> command = new ArrayList<>(Arrays.asList("mke2fs", "-q", "-F"));
        command.addAll(Arrays.asList(options));
        command.add(image.getPath());
        FsFixture.run(command.toArray(new String[0]));
        return image;
    }

    /**
     * "-w" opens the image writable, and "-R" runs one request per process; listsAndReads batches
     * its requests with "-f" instead.
     */
    void debugfs(File image, String request) throws Exception {
        FsFixture.run("debugfs", "-w", "-R", request, image.getPath());
    }

    /**
     * Each test mounts through here, and sync is called once right after construction, before
     * anything is read.
     */
    static ExtXFileSystem mount(File image) throws Exception {
        ExtXFileSystem fileSystem = new ExtXFileSystem(512, 0, FsFixture.open(image));
        fileSystem.sync();
        return fileSystem;
    }

    /**
     * A folder of 200 entries (more than one directory block) on ext4 (extents, 4 KiB blocks,
     * checksummed and indexed directories) and on ext2 with 1 KiB blocks (indirect blocks).
     */
    void listsAndReads(String... options) throws Exception {
        File image = image(options);
        File data = folder.newFile("data");
        Files.write(data.toPath(), FsFixture.pattern(300000));
        File empty = folder.newFile("empty");
        List<String> expected = new ArrayList<>();
        // All 201 writes go into one script, so debugfs runs once rather than 201 times; the 200
        // empty files push the folder past one directory block.
        StringBuilder requests = new StringBuilder("mkdir dir\n");
        for (int i = 0; i < 200; i++) {
            expected.add("entry" + i + ".txt");
            requests.append("write ").append(empty.getPath()).append(" dir/entry").append(i).append(".txt\n");
        }
        expected.add("data.bin");
        requests.append("write ").append(data.getPath()).append(" dir/data.bin\n");
        File script = folder.newFile("requests");
        Files.write(script.toPath(), requests.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        FsFixture.run("debugfs", "-w", "-f", script.getPath(), image.getPath());
        ExtXFileSystem fileSystem = mount(image);
        assertEquals(FileSystemType.EXTX, fileSystem.getVolume());
        FileNode dir = fileSystem.getRoot().getChild("dir");
        List<String> names = FsFixture.names(dir);
        // The listing order is not part of the contract (ext4's indexed directories hash their
        // names), so both lists are sorted before they are compared.
        java.util.Collections.sort(names);
        java.util.Collections.sort(expected);
        assertEquals(expected, names);
        // With 1 KiB blocks, 300000 bytes need 293 blocks, more than the 12 direct plus 256
        // single-indirect pointers (268), so the ext2 run also reads through a double-indirect
        // block. With 4 KiB blocks the same data is 74 blocks held in extents.
        assertArrayEquals(FsFixture.pattern(300000), FsFixture.read(dir.getChild("data.bin")));
    }

    @Test
    public void ext4ListsAndReads() throws Exception {
        listsAndReads("-t", "ext4", "-b", "4096");
    }

    @Test
    public void ext2OneKiBBlocks() throws Exception {
        listsAndReads("-t", "ext2", "-b", "1024");
    }

    /** A hole before an extent, the modification time, and a device node that is no folder. */
    @Test
    public void inodeFields() throws Exception {
        File image = image("-t", "ext4", "-b", "4096");
        File sparse = folder.newFile("sparse");
        // 4096 bytes are written at 0 and 4096 more at 40960, so the length is 45056, with a gap
        // from 4096 to 40959 that the file never wrote.
        try (RandomAccessFile file = new RandomAccessFile(sparse, "rw")) {
            file.write(FsFixture.pattern(4096));
            file.seek(40960);
            file.write(FsFixture.pattern(4096));
        }
        debugfs(image, "write " + sparse.getPath() + " sparse.bin");
        // This debugfs timestamp and the 1577934245000 ms asserted below are the same instant read
        // as UTC, so the getter must convert seconds to milliseconds without a zone shift.
        debugfs(image, "set_inode_field sparse.bin mtime 20200102030405");
        debugfs(image, "mknod disk b 8 1");
        FileNode root = mount(image).getRoot();
        FileNode file = root.getChild("sparse.bin");
        byte[] bytes = FsFixture.read(file);
        assertEquals(45056, bytes.length);
        assertArrayEquals(FsFixture.pattern(4096), Arrays.copyOfRange(bytes, 40960, 45056));
        assertEquals(1577934245000L, file.getLastModified());
        assertFalse(root.getChild("disk").isDirectory());
    }
}
