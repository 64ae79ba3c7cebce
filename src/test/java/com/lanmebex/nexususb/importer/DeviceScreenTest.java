/*
 * Goes from the home screen to a USB drive's device screen. A row click opens MassStorageFragment,
 * whose view model lists the partitions it finds, and a partition click mounts that partition as
 * file system slot 0. Background work runs on viewModel.executor. The tests queue an empty task
 * there and wait on it, then idle the main looper so the results reach the views. The helpers idle
 * the looper and lay out the RecyclerView before reading rows, because children exist only after
 * layout. setUp prepares the phone and stores connectDelay as "0" before each test.
 */
package com.lanmebex.nexususb.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbEndpoint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.batch.DeviceViewModel;
import app.batch.DeviceViewModelTest;
import app.ui.MassStorageFragment;
import app.ui.StorageFragment;
import com.lanmebex.nexususb.FileSystemManager;
import com.lanmebex.nexususb.NexusUsbApplication;
import fat.FsFixture;
import java.io.File;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import usb.standin.ScsiDiskInterface;
import usb.standin.ShadowBulkConnection;

/**
 * Job J2 from the home screen: the attached drive is chosen, its device screen lists the
 * partitions that the scan finds, and a click on one mounts it as the app's volume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBulkConnection.class)
public class DeviceScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.setUpPhone(app);
        // The preference is stored as a string, so the zero goes in as text.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("connectDelay", "0").commit();
    }

    private static RecyclerView list(NexusUsbImporterActivity activity) {
        // Idling first lets pending fragment transactions and adapter updates land before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A measure spec of 0 is UNSPECIFIED in both directions; the layout then gives fixed
        // bounds that create the visible rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String text(RecyclerView list, int row) {
        // The row counts visible children, which match adapter positions only while the list is
        // scrolled to the top.
        return ((TextView) list.getChildAt(row).findViewById(R.id.text_primary)).getText().toString();
    }

    /** Opens the home screen and clicks the drive's row (row 1, below phone storage). */
    private static MassStorageFragment openDrive(NexusUsbImporterActivity activity) throws Exception {
        list(activity).getChildAt(1).performClick();
        // Idling commits the fragment transaction started by the click before the container is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.container_primary);
        assertTrue(screen instanceof MassStorageFragment);
        return (MassStorageFragment) screen;
    }

    @Test
    public void choosingTheDriveListsItsPartitionsAndAClickMountsOne() throws Exception {
        ScsiDiskInterface.attach(RuntimeEnvironment.getApplication(), 1, DeviceViewModelTest.partitionedDisk(folder.getRoot()));
        NexusUsbImporterActivity activity = Robolectric.buildActivity(NexusUsbImporterActivity.class).setup().get();
        MassStorageFragment screen = openDrive(activity);
        DeviceViewModelTest.units(screen.viewModel);
        RecyclerView list = list(activity);
        // The disk's two partitions appear in table order: FAT32 at row 0, exFAT at row 1.
        assertEquals(2, list.getChildCount());
        assertEquals("FAT32", text(list, 0));
        assertEquals("exFAT", text(list, 1));
        list.getChildAt(0).performClick();
        // The empty task waits behind the mount work the click queued. The looper idle afterwards
        // delivers the mount to the main thread.
        screen.viewModel.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        FileSystemManager volumes = ((NexusUsbApplication) activity.getApplication()).getFileSystemManager();
        // Partition 1's label and its single root file show that slot 0 now holds the FAT32
        // partition.
        assertEquals("PART1", volumes.getFileSystem(0).getName());
        assertEquals("[hello.txt]", FsFixture.names(volumes.getFileSystem(0).getRoot()).toString());
        // Home again, the drive again, and its other partition mounts in its place.
        while (!(activity.getSupportFragmentManager().findFragmentById(R.id.container_primary) instanceof StorageFragment)) {
            activity.getOnBackPressedDispatcher().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        screen = openDrive(activity);
        DeviceViewModelTest.units(screen.viewModel);
        // Row 1 is the exFAT partition; mounting it replaces PART1 in slot 0.
        list(activity).getChildAt(1).performClick();
        screen.viewModel.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PART2", volumes.getFileSystem(0).getName());
    }

    /** A drive whose transport does not start (no bulk OUT endpoint) shows as a failed unit; a click keeps the screen. */
    @Test
    public void aDriveThatFailsIsReportedAndTheScreenStays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceViewModelTest.signPackage(app);
        // The interface is USB class 8, subclass 6, protocol 0x50 (mass storage, SCSI, bulk-only),
        // with only a bulk IN endpoint 0x81 of 512 bytes. Every transfer returns -1.
        ShadowBulkConnection.attach(app, 2, ShadowBulkConnection.newInterface(0, 8, 6, 0x50, new UsbEndpoint(0x81, 2, 512, 0)),
                (endpoint, buffer, offset, length) -> -1);
        NexusUsbImporterActivity activity = Robolectric.buildActivity(NexusUsbImporterActivity.class).setup().get();
        MassStorageFragment screen = openDrive(activity);
        // Waits for the failed open to finish before the list is read.
        screen.viewModel.executor.submit(() -> { }).get();
        RecyclerView list = list(activity);
        assertEquals(1, list.getChildCount());
        assertEquals("Could not open the USB device", text(list, 0));
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same instance must stay in place, so clicking the error row does not navigate
        // anywhere.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_primary) == screen);
    }
}
