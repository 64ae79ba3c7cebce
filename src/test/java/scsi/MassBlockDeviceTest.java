/*
 * Tests MassBlockDevice over ScsiDiskInterface attached to a raw disk image. device() probes LUN 0
 * and checks the unit's geometry before it wraps the unit. One test mixes random unaligned writes
 * and reads and compares them with an in-memory copy and with the image file. The other mounts a
 * FAT32 volume on the device, reads and writes files, and checks the written file with mtools.
 */
package scsi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lorsalor.usb.mass.LogicalUnitInfo;
import exfat.FatVolume;
import fat.FsFixture;
import fat.OpenMode;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import usb.standin.ScsiDiskInterface;
import usb.standin.ShadowBulkConnection;

/**
 * The block device over the stand-in drive, reached behind the genuine-copy check at
 * MassStorageInterface: the LUN is probed with the app's own commands, then byte ranges at any
 * offset and length are read and written, and a FAT32 volume mounts on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBulkConnection.class, application = android.app.Application.class)
public class MassBlockDeviceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Attaches the image as the disk and probes LUN 0. The checks expect 512-byte blocks and a
     * last block index of the block count minus one, so a 4 MiB image gives 8192 blocks and last
     * block 8191.
     */
    static MassBlockDevice device(File image) throws Exception {
        ScsiDiskInterface storage = ScsiDiskInterface.attach(RuntimeEnvironment.getApplication(), 1, image);
        LogicalUnitInfo unit = storage.probeLogicalUnit((byte) 0);
        assertEquals(512, unit.getBlockSize());
        assertEquals(image.length() / 512 - 1, unit.getLastBlock());
        return new MassBlockDevice(storage, unit);
    }

    /** Unaligned reads and writes, small (one block, read-modify-write) and large (several transfers). */
    @Test
    public void readsAndWritesAnyRange() throws Exception {
        File image = folder.newFile("raw.img");
        // truncate makes a 4 MiB file of zeros, which matches the zeroed expected array of 4 << 20
        // bytes.
        FsFixture.run("truncate", "-s", "4M", image.getPath());
        MassBlockDevice device = device(image);
        byte[] expected = new byte[4 << 20];
        Random random = new Random(1);
        for (int i = 0; i < 60; i++) {
            // Every third round writes up to 200000 bytes, which spans several transfers; the
            // other rounds stay under 3000 bytes. Positions stay below 3 << 20 = 3145728, so even
            // 3145728 + 200000 stays inside the 4194304-byte image.
            byte[] data = new byte[1 + random.nextInt(i % 3 == 0 ? 200000 : 3000)];
            random.nextBytes(data);
            int position = random.nextInt(3 << 20);
            assertEquals(data.length, device.writeTo(ByteBuffer.wrap(data), position, OpenMode.WRITE));
            System.arraycopy(data, 0, expected, position, data.length);
            // A read may cover bytes no round has written yet, and those must read back as zeros,
            // matching expected.
            int from = random.nextInt(3 << 20);
            ByteBuffer read = ByteBuffer.allocate(1 + random.nextInt(i % 2 == 0 ? 200000 : 3000));
            assertEquals(read.capacity(), device.read(read, from));
            assertArrayEquals(Arrays.copyOfRange(expected, from, from + read.capacity()), read.array());
        }
        // Comparing the raw file checks that every write reached the image itself, not only what
        // the device reads back.
        assertArrayEquals(expected, Files.readAllBytes(image.toPath()));
    }

    @Test
    public void mountsFat32() throws Exception {
        File image = FsFixture.fatImage(folder.getRoot());
        FatVolume volume = new FatVolume(0, 512, device(image), false);
        volume.sync();
        // FsFixture.fatImage puts DIR/c.bin with 70000 pattern bytes on the image, so a correct
        // read proves the mount worked.
        assertArrayEquals(FsFixture.pattern(70000), FsFixture.read(volume.getRoot().getChild("DIR").getChild("c.bin")));
        FsFixture.write(volume.getRoot().getChild("big.bin"), FsFixture.pattern(300000));
        volume.getError();
        File copy = new File(folder.getRoot(), "copy");
        // mtools reads big.bin straight from the image without the app's FAT code, so all 300000
        // bytes must be on disk.
        FsFixture.run("mcopy", "-n", "-i", image.getPath(), "::/big.bin", copy.getPath());
        assertArrayEquals(FsFixture.pattern(300000), Files.readAllBytes(copy.toPath()));
    }
}
