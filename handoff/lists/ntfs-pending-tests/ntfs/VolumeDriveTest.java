package ntfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorsalor.usb.mass.LogicalUnitInfo;
import fat.FsFixture;
import java.io.File;
import java.nio.charset.StandardCharsets;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import scsi.MassBlockDevice;
import storage.file.FileNode;
import usb.standin.ScsiDiskInterface;
import usb.standin.ShadowBulkConnection;

/** An NTFS volume on the stand-in drive, through MassBlockDevice as BackgroundTask mounts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBulkConnection.class, application = android.app.Application.class)
public class VolumeDriveTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mountsReadsAndWritesOverTheDrive() throws Exception {
        VolumeTest.makeImage(folder.newFolder());
        File image = new File(folder.getRoot(), "drive.img");
        java.nio.file.Files.copy(VolumeTest.template.toPath(), image.toPath());
        ScsiDiskInterface storage = ScsiDiskInterface.attach(RuntimeEnvironment.getApplication(), 1, image);
        LogicalUnitInfo unit = storage.probeLogicalUnit((byte) 0);
        Volume volume = new Volume(0, unit.getBlockSize(), new MassBlockDevice(storage, unit), false);
        volume.sync();
        FileNode root = volume.getRoot();
        assertArrayEquals(VolumeTest.big, FsFixture.read(VolumeTest.child(root, "big.bin")));
        byte[] data = VolumeTest.pattern(30000, 5);
        VolumeTest.write(volume, root, "drive.bin", data);
        volume.getError();
        assertEquals(VolumeTest.hexDump(data), VolumeTest.run("sh", "-c", "ntfscat " + image.getPath()
                + " drive.bin | od -An -v -tx1").replaceAll("\\s+", ""));
        assertTrue(VolumeTest.run("ntfsfix", "-n", image.getPath()).contains("processed successfully"));
    }
}
