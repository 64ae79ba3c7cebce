/*
 * Builds each disk from parts: image() formats a blank file with a mkfs tool, and disk() lays out
 * a table with sfdisk and copies each image to its start sector. readPartitions then reads the
 * finished disk back through FsFixture.open. Two tests also mount the first partition at start ×
 * 512 bytes and read its label, which works only if that start lands on the volume's boot sector.
 */
package fat;

import static org.junit.Assert.assertEquals;

import exfat.ExFatVolume2;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import storage.file.FileSystemType;

/**
 * Disk images partitioned by sfdisk (MBR and GPT) with file systems written into the partitions:
 * readPartitions finds each partition, its place and its file-system type, and a partition mounts
 * at its byte offset as BackgroundTask mounts it.
 */
public class PartitionTableTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A disk of the given MiB with the sfdisk script, and each file system image put at its start sector. */
    File disk(int mib, String script, Object... startAndImage) throws Exception {
        File disk = new File(folder.getRoot(), "disk.img");
        FsFixture.run("truncate", "-s", mib + "M", disk.getPath());
        File input = new File(folder.getRoot(), "script");
        Files.write(input.toPath(), script.getBytes(StandardCharsets.US_ASCII));
        // sfdisk takes its script on standard input, so the command runs through sh to redirect
        // the script file into it.
        FsFixture.run("sh", "-c", "sfdisk -q '" + disk.getPath() + "' < '" + input.getPath() + "'");
        for (int i = 0; i < startAndImage.length; i += 2) {
            // With bs=512, seek counts sectors, so seek=2048 writes the image at byte 1,048,576.
            // conv=notrunc keeps dd from ending the disk at the image's last byte, which would cut
            // off later partitions and the GPT backup table at the disk's end.
            FsFixture.run("dd", "if=" + startAndImage[i + 1], "of=" + disk.getPath(), "bs=512",
                    "seek=" + startAndImage[i], "conv=notrunc", "status=none");
        }
        return disk;
    }

    File image(String name, int mib, String... mkfs) throws Exception {
        File image = new File(folder.getRoot(), name);
        FsFixture.run("truncate", "-s", mib + "M", image.getPath());
        String[] command = Arrays.copyOf(mkfs, mkfs.length + 1);
        command[mkfs.length] = image.getPath();
        FsFixture.run(command);
        return image;
    }

    static void check(Partition partition, FileSystemType type, long start, long sectors) {
        assertEquals(type, partition.getType());
        assertEquals(start, partition.getStart());
        assertEquals(sectors, partition.getLength());
        assertEquals(512, partition.getSectorSize());
    }

    @Test
    public void mbr() throws Exception {
        // 40 MiB is 81,920 sectors and 8 MiB is 16,384, the sizes in the script. The second
        // partition starts at 2048 + 81920 = 83968 and ends at sector 100,352, within the 50 MiB
        // (102,400-sector) disk.
        File fat32 = image("fat32", 40, "mkfs.vfat", "-F", "32", "-s", "1", "-n", "PART1");
        File ext = image("ext", 8, "mke2fs", "-q", "-F", "-b", "4096");
        File disk = disk(50, "label: dos\nstart=2048, size=81920, type=c\nstart=83968, size=16384, type=83\n",
                2048, fat32, 83968, ext);
        Partition[] partitions = FsUtils.readPartitions(FsFixture.open(disk), (short) 512);
        assertEquals(2, partitions.length);
        check(partitions[0], FileSystemType.FAT32, 2048, 81920);
        check(partitions[1], FileSystemType.EXTX, 83968, 16384);
        // The last argument true mounts read-only, while FsFixture passes false for its read-write
        // mounts.
        exfat.FatVolume volume = new exfat.FatVolume(partitions[0].getStart() * 512, 512, FsFixture.open(disk), true);
        volume.sync();
        assertEquals("PART1", volume.getName());
    }

    @Test
    public void gpt() throws Exception {
        File exfat = image("exfat", 8, "mkfs.exfat", "-L", "PART1");
        File fat16 = image("fat16", 16, "mkfs.vfat", "-F", "16");
        // Both entries carry the same type GUID, so the EXFAT and FAT16 types below must come from
        // each partition's contents, not from the table. The second start is 18432 = 2048 + 16384.
        File disk = disk(27, "label: gpt\nstart=2048, size=16384, type=EBD0A0A2-B9E5-4433-87C0-68B6B72699C7\n"
                + "start=18432, size=32768, type=EBD0A0A2-B9E5-4433-87C0-68B6B72699C7\n", 2048, exfat, 18432, fat16);
        Partition[] partitions = FsUtils.readPartitions(FsFixture.open(disk), (short) 512);
        assertEquals(2, partitions.length);
        check(partitions[0], FileSystemType.EXFAT, 2048, 16384);
        check(partitions[1], FileSystemType.FAT16, 18432, 32768);
        ExFatVolume2 volume = new ExFatVolume2(partitions[0].getStart() * 512, 512, FsFixture.open(disk), true);
        volume.sync();
        assertEquals(0, volume.getRoot().getChildren().length);
        assertEquals("PART1", volume.getName());
    }

    /** A disk without a partition table is one partition holding its file system. */
    @Test
    public void noTable() throws Exception {
        File image = FsFixture.vfatImage(folder.getRoot(), "-F", "32", "-s", "1");
        Partition[] partitions = FsUtils.readPartitions(FsFixture.open(image), (short) 512);
        assertEquals(1, partitions.length);
        // The whole 64 MiB image is one partition: start 0 and 64 × 2048 = 131,072 sectors.
        check(partitions[0], FileSystemType.FAT32, 0, 131072);
    }
}
