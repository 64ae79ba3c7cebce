package app.batch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.task.BackgroundTask;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lorsalor.fs.IFileSystem;
import fat.FsFixture;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import scsi.StorageUnit;
import storage.file.FileSystemType;
import usb.standin.BulkOnlyDrive;
import usb.standin.ScsiDiskInterface;
import usb.standin.ShadowBulkConnection;
import usb.standin.ShadowBulkRequest;

/**
 * The device screen's scan (DeviceViewModel -> usb.DeviceTask -> scsi.LunScanner) of the stand-in
 * drive, reached behind the genuine-copy check at MassStorageInterface.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBulkConnection.class, ShadowBulkRequest.class})
public class DeviceViewModelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void noConnectDelay() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("connectDelay", "0").commit();
    }

    /**
     * A 50 MiB MBR disk: FAT32 "PART1" (sectors 2048 + 81920, holding hello.txt) and exFAT "PART2"
     * (sectors 83968 + 16384).
     */
    public static File partitionedDisk(File dir) throws Exception {
        File fat32 = new File(dir, "fat32");
        FsFixture.run("truncate", "-s", "40M", fat32.getPath());
        FsFixture.run("mkfs.vfat", "-F", "32", "-s", "1", "-n", "PART1", fat32.getPath());
        File hello = new File(dir, "hello.txt");
        Files.write(hello.toPath(), "hello world\n".getBytes(StandardCharsets.US_ASCII));
        FsFixture.run("mcopy", "-i", fat32.getPath(), hello.getPath(), "::/hello.txt");
        File exfat = new File(dir, "exfat");
        FsFixture.run("truncate", "-s", "8M", exfat.getPath());
        FsFixture.run("mkfs.exfat", "-L", "PART2", exfat.getPath());
        return disk(dir, "start=2048, size=81920, type=c\\nstart=83968, size=16384, type=7", fat32, exfat);
    }

    /** A 50 MiB MBR disk with the sfdisk partition lines, each image written at its partition's start sector. */
    static File disk(File dir, String table, File first, File second) throws Exception {
        File disk = new File(dir, "disk.img");
        FsFixture.run("truncate", "-s", "50M", disk.getPath());
        FsFixture.run("sh", "-c", "printf 'label: dos\\n" + table + "\\n' | sfdisk -q '" + disk.getPath() + "'");
        String seek = "seek=" + table.replaceAll("^start=(\\d+).*", "$1");
        FsFixture.run("dd", "if=" + first, "of=" + disk, "bs=512", seek, "conv=notrunc", "status=none");
        seek = "seek=" + table.replaceAll(".*\\\\nstart=(\\d+).*", "$1");
        FsFixture.run("dd", "if=" + second, "of=" + disk, "bs=512", seek, "conv=notrunc", "status=none");
        return disk;
    }

    /** Waits for the scanner to finish and returns the units it published last. */
    public static List<StorageUnit> units(DeviceViewModel model) throws InterruptedException {
        for (int i = 0; i < 400 && (model.reader == null || model.reader.running); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return (List<StorageUnit>) model.results.getValue();
    }

    static void check(StorageUnit unit, FileSystemType type, long start, long sectors) {
        assertEquals(1000, unit.state);
        assertEquals(0, unit.lun);
        assertEquals(50 * 2048 - 1, unit.unitInfo.getLastBlock());
        assertEquals(type, unit.partitionScheme.getType());
        assertEquals(start, unit.partitionScheme.getStart());
        assertEquals(sectors, unit.partitionScheme.getLength());
    }

    /** The scan lists the unit's two partitions with their types and places, and each mounts. */
    @Test
    public void scanListsTheUnitsPartitions() throws Exception {
        ScsiDiskInterface drive = ScsiDiskInterface.attach(RuntimeEnvironment.getApplication(), 1,
                partitionedDisk(folder.getRoot()));
        DeviceViewModel model = new DeviceViewModel(RuntimeEnvironment.getApplication(), drive.registry.device,
                drive.usbInterface);
        List<StorageUnit> units = units(model);
        assertEquals(2, units.size());
        check(units.get(0), FileSystemType.FAT32, 2048, 81920);
        check(units.get(1), FileSystemType.EXFAT, 83968, 16384);
        // Each partition mounts through the app's mount task (BackgroundTask kind 8).
        NexusUsbApplication app = (NexusUsbApplication) RuntimeEnvironment.getApplication();
        IFileSystem fat32 = (IFileSystem) new BackgroundTask(units.get(0), app).call();
        IFileSystem exfat = (IFileSystem) new BackgroundTask(units.get(1), app).call();
        assertEquals("[hello.txt]", FsFixture.names(fat32.getRoot()).toString());
        assertEquals("[]", FsFixture.names(exfat.getRoot()).toString());
        assertEquals("PART2", exfat.getName());
    }

    /**
     * An NTFS partition (type 7, told from exFAT by its boot sector) and an ext4 one (type 83) mount
     * through the same task; what the NTFS volume writes reaches the drive, and ntfs-3g reads it back.
     */
    @Test
    public void ntfsAndExtPartitionsMount() throws Exception {
        File dir = folder.getRoot();
        File content = new File(dir, "content");
        content.mkdir();
        File hello = new File(content, "hello.txt");
        Files.write(hello.toPath(), "hello world\n".getBytes(StandardCharsets.US_ASCII));
        File ntfs = new File(dir, "ntfs");
        FsFixture.run("truncate", "-s", "20M", ntfs.getPath());
        FsFixture.run("mkntfs", "-F", "-Q", "-q", "-L", "PART3", ntfs.getPath());
        FsFixture.run("ntfscp", "-q", ntfs.getPath(), hello.getPath(), "hello.txt");
        File ext = new File(dir, "ext");
        FsFixture.run("truncate", "-s", "8M", ext.getPath());
        FsFixture.run("mke2fs", "-q", "-F", "-t", "ext4", "-d", content.getPath(), ext.getPath());
        File disk = disk(dir, "start=2048, size=40960, type=7\\nstart=43008, size=16384, type=83", ntfs, ext);
        NexusUsbApplication app = (NexusUsbApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableWriteTerms", true)
                .putBoolean("enableWrite", true).commit();
        ScsiDiskInterface drive = ScsiDiskInterface.attach(app, 1, disk);
        List<StorageUnit> units = units(new DeviceViewModel(app, drive.registry.device, drive.usbInterface));
        assertEquals(2, units.size());
        check(units.get(0), FileSystemType.NTFS, 2048, 40960);
        check(units.get(1), FileSystemType.EXTX, 43008, 16384);
        IFileSystem ntfsVolume = (IFileSystem) new BackgroundTask(units.get(0), app).call();
        IFileSystem extVolume = (IFileSystem) new BackgroundTask(units.get(1), app).call();
        assertEquals("PART3", ntfsVolume.getName());
        assertEquals("hello world\n", new String(FsFixture.read(ntfsVolume.getRoot().getChild("hello.txt")),
                StandardCharsets.US_ASCII));
        assertEquals("hello world\n", new String(FsFixture.read(extVolume.getRoot().getChild("hello.txt")),
                StandardCharsets.US_ASCII));
        byte[] data = FsFixture.pattern(30000);
        FsFixture.write(ntfsVolume.getRoot().getChild("drive.bin"), data);
        ntfsVolume.getError();
        FsFixture.run("dd", "if=" + disk, "of=" + ntfs, "bs=512", "skip=2048", "count=40960", "status=none");
        File out = new File(dir, "drive.out");
        FsFixture.run("sh", "-c", "ntfscat '" + ntfs + "' drive.bin > '" + out + "'");
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        assertTrue(FsFixture.output("ntfsfix", "-n", ntfs.getPath()).contains("processed successfully"));
    }

    /** A drive without a partition table (a "superfloppy") is one unit whose file system starts at block 0. */
    @Test
    public void driveWithoutPartitionTableIsOneVolume() throws Exception {
        ScsiDiskInterface drive = ScsiDiskInterface.attach(RuntimeEnvironment.getApplication(), 3,
                FsFixture.fatImage(folder.getRoot()));
        List<StorageUnit> units = units(new DeviceViewModel(RuntimeEnvironment.getApplication(), drive.registry.device,
                drive.usbInterface));
        assertEquals(1, units.size());
        assertEquals(0, units.get(0).partitionScheme.getStart());
        IFileSystem volume = (IFileSystem) new BackgroundTask(units.get(0), (NexusUsbApplication) RuntimeEnvironment.getApplication()).call();
        assertEquals("[hello.txt, DIR]", FsFixture.names(volume.getRoot()).toString());
    }

    /**
     * Signs the test package with a certificate of its own (not the genuine one): the app derives
     * its command-block signature from it, and the drive, like a real one, does not answer.
     */
    public static void signPackage(Application app) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("test build".repeat(4).getBytes(StandardCharsets.US_ASCII))};
    }

    /** The device screen's scan of a USB device in this test-signed build, over the given USB driver. */
    static DeviceViewModel scan(UsbDevice device, String usbDriver) {
        Application app = RuntimeEnvironment.getApplication();
        signPackage(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("usbDriver", usbDriver).commit();
        return new DeviceViewModel(app, device, device.getInterface(0));
    }

    /**
     * Each "usbDriver" setting (Java bulkTransfer, UsbRequest, native libusbfs, which cannot load
     * here) reaches the drive. The command blocks of this build do not carry the drive's signature,
     * so it does not answer, and the unit is listed as failed (state 100) after its retries.
     */
    @Test
    public void everyUsbDriverReportsASilentDrive() throws Exception {
        File image = FsFixture.vfatImage(folder.getRoot());
        int id = 8;
        for (String driver : new String[]{"sync", "async", "nativeSync"}) {
            DeviceViewModel model = scan(BulkOnlyDrive.attach(RuntimeEnvironment.getApplication(), id++, image), driver);
            List<StorageUnit> units = units(model);
            assertEquals(driver, 1, units.size());
            assertEquals(driver, 100, units.get(0).state);
            assertEquals(driver, 0, units.get(0).retries);
            assertTrue(driver + ": " + units.get(0).productId, units.get(0).productId.contains(driver.equals("nativeSync") ? "UsbFs" : "Inquiry"));
        }
    }
}
