/*
 * Runs the app against an MTP device whose storage is backed by a temporary folder, with the USB
 * bulk connection and USB file system shadowed and a real TransferService bound in place. setUp
 * fills the device folder with DCIM/photo.jpg and notes.txt, and a phone folder with local.txt.
 * Most tests call open, which taps the device on the home screen and then its single storage,
 * leaving that storage as file system 0. The tests then check listing, copies in both directions,
 * a move, a new folder, deletes with and without write access, the permission prompt, auto-launch
 * on attach, and unplugging. Results are checked on the backing folders' files, and After sends a
 * detach broadcast following every test.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lanmebex.nexususb.importer.StartApp.await;
import static com.lanmebex.nexususb.importer.StartApp.entry;
import static com.lanmebex.nexususb.importer.StartApp.files;
import static com.lanmebex.nexususb.importer.StartApp.idle;
import static com.lanmebex.nexususb.importer.StartApp.names;
import static com.lanmebex.nexususb.importer.StartApp.clickRow;
import static com.lanmebex.nexususb.importer.StartApp.pickDestination;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.batch.TypedEntry;
import app.storage.docs.StorageVolume2;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.NexusUsbImporterActivity;
import com.lanmebex.nexususb.importer.R;
import com.lorsalor.fs.IFileSystem;
import mtp.MtpDeviceStandIn;
import objects.BaseFile;
import usb.standin.ShadowBulkConnection;
import usb.standin.ShadowUsbFs;

/** An MTP device opened from the home screen (J18): its storage, a folder, copies both ways, new folder, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBulkConnection.class, ShadowUsbFs.class})
public class MtpDeviceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    // device backs the device's storage and phone serves as phone storage; the tests read their
    // files directly to check transfers.
    private File device, phone;
    private UsbDevice usbDevice;
    private NexusUsbImporterActivity activity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        // Marks this app operation allowed for the app's own uid and package.
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(92, app.getApplicationInfo().uid,
                app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        // The storage list is shown, not skipped for the single storage.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableWriteTerms", true)
                .putBoolean("enableWrite", true).putBoolean("sideBySide_0", false)
                .putBoolean("connectAutomatically", false).commit();
        // The device tree: DCIM/photo.jpg and notes.txt, whose five-byte length the copy test
        // polls for.
        device = tmp.newFolder("device");
        new File(device, "DCIM").mkdir();
        Files.write(new File(device, "DCIM/photo.jpg").toPath(), "jpeg bytes".getBytes());
        Files.write(new File(device, "notes.txt").toPath(), "hello".getBytes());
        phone = tmp.newFolder("phone");
        Files.write(new File(phone, "local.txt").toPath(), "from the phone".getBytes());
        // Attaches a USB device whose storage is the device folder; its handle is kept for the
        // permission, attach and detach intents.
        usbDevice = new MtpDeviceStandIn(device).attach(app);
        // Registers the created service so that binding to TransferService returns its binder,
        // which makes transfers run within the test.
        com.lorsalor.util.TransferService service = Robolectric.setupService(com.lorsalor.util.TransferService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, com.lorsalor.util.TransferService.class), service.binder);
    }

    /** Opens the device from the home screen and lists its storage's root. */
    private void open() throws Exception {
        activity = Robolectric.buildActivity(NexusUsbImporterActivity.class).setup().get();
        idle();
        // The device's row on the home screen, then its storage's row on the device screen.
        StorageFragment home = (StorageFragment) activity.getSupportFragmentManager().findFragmentByTag("storage");
        // The row position is looked up from the first USB device in the adapter's items, so other
        // storage rows before it do not matter.
        click("storage", home.adapter.items.indexOf(home.usbDevices.get(0)));
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("mtp") != null);
        MtpDeviceFragment mtp = (MtpDeviceFragment) activity.getSupportFragmentManager().findFragmentByTag("mtp");
        // Waits until the device screen lists exactly one storage, then checks its name before
        // opening it.
        await(() -> mtp.adapter.getItemCount() == 1);
        assertEquals("Internal storage", ((IFileSystem) mtp.adapter.getItem(0)).getName());
        click("mtp", 0);
        // Opening the storage fills slot 0 of the file system manager; polling that slot shows the
        // mount is done.
        await(() -> fileSystem(0) != null);
        showFiles();
    }

    private void showFiles() throws Exception {
        // Section 0 lists the root of file system 0; DCIM appearing shows the listing has loaded.
        activity.onSectionSelected(new TypedEntry(0, 0, 0, (byte) 0), 0);
        await(() -> names(activity).contains("DCIM"));
    }

    /** The device is unplugged: the app closes its connection. */
    @After
    public void detach() {
        // The detach broadcast carries the same device extra, so the app can match it to the
        // device it opened.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        // Runs the receivers before the next test begins, or before unplugUnmountsTheStorage makes
        // its assertion.
        idle();
    }

    /** Clicks the row at the adapter position in the fragment's list. */
    private void click(String tag, int position) {
        clickRow(activity.getSupportFragmentManager().findFragmentByTag(tag).requireView().findViewById(R.id.recycler), position);
    }

    private IFileSystem fileSystem(int index) {
        return ((NexusUsbApplication) activity.getApplication()).getFileSystemManager().getFileSystem(index);
    }

    private void runOnEntry(String name, int menuId) {
        // Looks the entry up by name in the current list and pairs it with that list's file
        // system; the idle that follows runs the queued work so the action's dialog or job starts.
        activity.handleMenuAction(new RoboMenuItem(menuId), new FileSelection(entry(activity, name), files(activity).getFileSystem2()));
        idle();
    }

    /** Copies the entry into the root of the other volume through the destination dialog. */
    private void copyTo(String name, IFileSystem target) throws InterruptedException {
        runOnEntry(name, R.id.menuCopy);
        pickDestination(activity, target);
    }

    @Test
    public void usbAttachLaunchesAppOnTheDevice() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("connectAutomatically", true).commit();
        // Android starts the activity that takes USB_DEVICE_ATTACHED for the device (the auto-launch alias).
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolves which activity in this package takes the attach intent; the check pins it to
        // the auto-launch entry, whose targetActivity is then built.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(attached, 0).activityInfo;
        assertEquals("com.lanmebex.nexususb.importer.AutoLaunchActivity", info.name);
        // Built with the attach intent, as Android would launch it.
        activity = (NexusUsbImporterActivity) Robolectric.buildActivity(
                Class.forName(info.targetActivity).asSubclass(android.app.Activity.class), attached).setup().get();
        // The device's only interface opens at once, and its only storage with it.
        await(() -> fileSystem(0) instanceof mtp.MtpFileSystem);
        // With connectAutomatically on, no taps are needed before listing.
        showFiles();
        assertTrue(names(activity).contains("notes.txt"));
    }

    @Test
    public void listsStorageAndFolder() throws Exception {
        open();
        // Sorted, so the check does not depend on the order the device lists its objects.
        assertEquals(List.of("DCIM", "notes.txt"), names(activity).stream().sorted().toList());
        // Selecting DCIM moves into it, after which the list holds photo.jpg alone.
        files(activity).selectItem(0, entry(activity, "DCIM"));
        await(() -> names(activity).contains("photo.jpg"));
        assertEquals(List.of("photo.jpg"), names(activity));
    }

    @Test
    public void copiesFileToPhoneStorage() throws Exception {
        open();
        copyTo("notes.txt", new StorageVolume2(new BaseFile(phone.getPath()) { }));
        // 5 is the length of "hello"; polling the length waits for the copy to finish writing.
        await(() -> new File(phone, "notes.txt").length() == 5);
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(phone, "notes.txt").toPath()));
    }

    /** Lists phone storage and copies the entry into the root of the device's storage. */
    private void sendFromPhoneStorage(String name) throws InterruptedException {
        // Kept as the copy target before the screen switches to phone storage.
        IFileSystem mtp = fileSystem(0);
        // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the files entry itself is popped as well.
        activity.getSupportFragmentManager().popBackStackImmediate("files", 1);
        activity.onVolumeFragment(new StorageVolume2(new BaseFile(phone.getPath()) { }), null);
        activity.onSectionSelected(new TypedEntry(0, 0, 0, (byte) 0), 0);
        await(() -> names(activity).contains(name));
        copyTo(name, mtp);
    }

    @Test
    public void sendsFileFromPhoneStorage() throws Exception {
        open();
        sendFromPhoneStorage("local.txt");
        // 14 is the length of "from the phone".
        await(() -> new File(device, "local.txt").length() == 14);
        assertArrayEquals("from the phone".getBytes(), Files.readAllBytes(new File(device, "local.txt").toPath()));
    }

    @Test
    public void sendsFolderFromPhoneStorage() throws Exception {
        new File(phone, "Album").mkdir();
        Files.write(new File(phone, "Album/song.txt").toPath(), "la".getBytes());
        open();
        sendFromPhoneStorage("Album");
        // Also ends the wait if song.txt lands flat at the device root, so a wrong layout fails
        // the check below instead of timing out.
        await(() -> new File(device, "Album/song.txt").length() == 2 || new File(device, "song.txt").length() == 2);
        assertArrayEquals("la".getBytes(), Files.readAllBytes(new File(device, "Album/song.txt").toPath()));
    }

    /** The device is not asked to move objects: a move within it is not reported as done, and the file stays. */
    @Test
    public void moveWithinTheDeviceIsNotReportedAsDone() throws Exception {
        open();
        runOnEntry("notes.txt", R.id.menuMove);
        // DCIM on the same device is the destination of the move.
        pickDestination(activity, fileSystem(0), "DCIM");
        // The job ends with an error snack; the source file is then checked byte for byte.
        await(() -> activity.snackContainer.getSnack() instanceof com.lorsalor.widget.SnackError);
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(device, "notes.txt").toPath()));
    }

    @Test
    public void makesFolder() throws Exception {
        open();
        // This call is expected to open the new folder dialog, which is found by its tag
        // newFolder.
        activity.onNavigate(files(activity).sessionState);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("newFolder") != null);
        NewFolderDialog dialog = (NewFolderDialog) activity.getSupportFragmentManager().findFragmentByTag("newFolder");
        dialog.nameField.setText("Music");
        // Confirms as the positive button would.
        dialog.onClick(dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> names(activity).contains("Music"));
        assertTrue(new File(device, "Music").isDirectory());
    }

    @Test
    public void deletesFile() throws Exception {
        open();
        runOnEntry("notes.txt", R.id.menuDelete);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("confirmAction") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirmAction");
        ((DialogInterface.OnClickListener) dialog).onClick(dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        // The file must leave the device folder first and then the list, which refreshes after the
        // job.
        await(() -> !new File(device, "notes.txt").exists());
        await(() -> !names(activity).contains("notes.txt"));
    }

    @Test
    public void writeProtectedDeviceKeepsItsFiles() throws Exception {
        // Without the write setting the device's storage opens read-only, and a delete fails.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableWrite", false).commit();
        open();
        events.EventBus bus = events.EventBus.getInstance();
        // Remembers the event current before the delete, so the wait below ignores any event that
        // finished earlier.
        Object before = bus.current;
        runOnEntry("notes.txt", R.id.menuDelete);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("confirmAction") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirmAction");
        ((DialogInterface.OnClickListener) dialog).onClick(dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> bus.current != before && bus.current.done);
        // The job finishes with the read-only error, and the file is left in place.
        assertEquals("Read Only", bus.current.error.getMessage());
        assertTrue(new File(device, "notes.txt").exists());
    }

    @Test
    public void deviceOpensOnceTheUserAllowsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usb = app.getSystemService(UsbManager.class);
        // With the permission revoked, tapping the device must ask for it, and no device screen
        // opens yet.
        shadowOf(usb).revokePermission(usbDevice, app.getPackageName());
        activity = Robolectric.buildActivity(NexusUsbImporterActivity.class).setup().get();
        idle();
        StorageFragment home = (StorageFragment) activity.getSupportFragmentManager().findFragmentByTag("storage");
        click("storage", home.adapter.items.indexOf(home.usbDevices.get(0)));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("mtp"));
        // The user allows: Android grants the permission and sends the app's pending intent, with the device.
        UsbManager.class.getMethod("grantPermission", UsbDevice.class).invoke(usb, usbDevice);
        // FLAG_NO_CREATE returns only a pending intent the app already made for USB_PERMISSION, so
        // the test fires the app's own request; if the app had made none, the result would be
        // null.
        android.app.PendingIntent request = android.app.PendingIntent.getBroadcast(app, 0,
                new Intent(StorageFragment.USB_PERMISSION).setPackage(app.getPackageName()),
                android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_MUTABLE);
        // Adds the device and the granted flag, the extras Android sends once the user agrees.
        request.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, usbDevice)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("mtp") != null);
    }

    @Test
    public void unplugUnmountsTheStorage() throws Exception {
        open();
        // After runs detach as well; calling it here lets the test check that slot 0 is then
        // empty.
        detach();
        assertNull(fileSystem(0));
    }
}
