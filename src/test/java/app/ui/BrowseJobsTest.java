/*
 * Robolectric tests that drive browsing and file jobs through the importer activity's fragments:
 * listing, sorting, filtering, range selection, delete, rename, new folder, copy, move, zip and
 * extract, split screen, unmount and eject. Before each test, setUp prepares phone storage, turns
 * writing on in the default shared preferences, builds and mounts a FAT32 image, binds
 * TransferService, starts the activity and opens the volume's Files section. Each test acts
 * through the same entry points that taps reach: menu items, dialog buttons and picker rows. It
 * then polls with await until the listing or the volume shows the outcome, and compares bytes on
 * the volume or in phone storage. The mounted volume, its image, the activity and the phone
 * directory are rebuilt for every test.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lanmebex.nexususb.importer.StartApp.await;
import static com.lanmebex.nexususb.importer.StartApp.entry;
import static com.lanmebex.nexususb.importer.StartApp.files;
import static com.lanmebex.nexususb.importer.StartApp.idle;
import static com.lanmebex.nexususb.importer.StartApp.names;
import static com.lanmebex.nexususb.importer.StartApp.pickDestination;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.storage.StorageManager;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import app.batch.TypedEntry;
import app.task.BackgroundTask;
import app.media.metadata.MediaEntry;
import app.media.metadata.MediaFileEntry;
import com.lanmebex.nexususb.FileSystemManager;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.NexusUsbImporterActivity;
import com.lanmebex.nexususb.importer.R;
import com.lanmebex.nexususb.importer.StartApp;
import com.lorsalor.util.TransferService;
import events.EventBus;
import exfat.FatVolume;
import fat.FsFixture;
import media.metadata.MediaFiles;
import storage.file.FileNode;
import usb.standin.ShadowBulkConnection;

/**
 * Browse and file operations (J3, J4, J11) from the launcher: phone storage set up as StartApp does, a FAT32
 * image (FsFixture: /hello.txt, /DIR/{a.txt, b.txt, c.bin}) on the stand-in drive, mounted as BackgroundTask mounts
 * a partition and opened as the USB device screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBulkConnection.class)
public class BrowseJobsTest {
    /**
     * Gives each test fresh folders for its FAT images, so no image is shared between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FatVolume volume;
    /**
     * Kept so a test can mount the same image again after an unmount and see what earlier steps
     * wrote to it.
     */
    private File image;
    private NexusUsbImporterActivity activity;
    /**
     * Root of the primary storage volume. Copies toward the phone land here, and copies from the
     * phone start here.
     */
    private File phone;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.setUpPhone(app);
        // Read after setUpPhone so the query sees the phone storage it prepared.
        phone = app.getSystemService(StorageManager.class).getPrimaryStorageVolume().getDirectory();
        // commit() writes synchronously, so both write switches are on before the activity is
        // built. Two tests turn one of them off again to check refusal.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableWriteTerms", true)
                .putBoolean("enableWrite", true).putBoolean("sideBySide_0", false).commit();
        image = FsFixture.fatImage(tmp.newFolder());
        // The assertions below read and write this volume directly through FileNode, independent
        // of what the UI lists.
        volume = FsFixture.mountOnDrive(image, 1);
        // The transfer service is bound as Android binds it.
        TransferService service = Robolectric.setupService(TransferService.class);
        // Robolectric only connects a bindService call to a service registered this way. Without
        // this, binding TransferService would deliver no binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TransferService.class),
                service.binder);
        activity = Robolectric.buildActivity(NexusUsbImporterActivity.class).setup().get();
        idle();
        // After a mount the device screen hands the volume on (UsbDeviceFragment); its Files section is opened.
        activity.onVolumeFragment(volume, null);
        openFiles();
        // Every test therefore begins with the root listing loaded: DIR and hello.txt.
        await(() -> names(activity).contains("DIR"));
    }

    /** The volume's sections screen: its Files section. */
    private void openFiles() throws InterruptedException {
        // The sections fragment may appear after a delay, so it is awaited before it is cast.
        await(() -> fragment("media") != null);
        MediaListFragment media = (MediaListFragment) fragment("media");
        // Checks every adapter item and acts on each one whose mode is 0, passing a null holder.
        // The loop does not stop at the first match.
        for (int i = 0; i < media.adapter.getItemCount(); i++) {
            if (((TypedEntry) media.adapter.getItem(i)).mode == 0) media.onItemAction(null, i);
        }
    }

    private Fragment fragment(String tag) {
        // Returns null while no fragment has the tag; the await conditions and assertNull checks
        // rely on that.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void openDir() throws InterruptedException {
        // Finds DIR's row index by its entry and opens it. Waiting for c.bin makes sure DIR's own
        // listing has arrived before the caller continues.
        files(activity).onItemAction(null, files(activity).adapter.indexOf(entry(activity, "DIR")));
        await(() -> names(activity).contains("c.bin"));
    }

    private static boolean exists(FileNode dir, String... path) {
        // Walks path one child at a time from dir. Any exception while walking, or a last node
        // that does not exist, yields false, so await can poll for files that may not be there
        // yet.
        try {
            for (String name : path) dir = dir.getChild(name);
            return dir.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs a menu item on one row, as the row's popup menu does. */
    private void runOnEntry(String name, int menuId) {
        // The row model is built from DIR's or the root's current adapter index for the named
        // entry. The entry must already be listed or the index lookup fails.
        activity.handleMenuAction(new RoboMenuItem(menuId), files(activity).createItemModel(files(activity).adapter.indexOf(entry(activity, name))));
        idle();
    }

    @Test
    public void listsFolderWithBreadcrumbSortAndUp() throws Exception {
        // Compared as sets, so the check holds under any sort order.
        assertEquals(new HashSet<>(Arrays.asList("DIR", "hello.txt")), new HashSet<>(names(activity)));
        openDir();
        // The title text shows the folder's name once DIR is open.
        assertTrue(files(activity).titleText.getText().toString().contains("DIR"));
        // Sort menu -> SortDialog -> size, descending.
        files(activity).onOptionsItemSelected(new RoboMenuItem(R.id.menuSort));
        idle();
        ((SortDialog) fragment("sort")).move(4, -1);
        // List equality also checks order: by size, descending, c.bin is first and a.txt last.
        await(() -> names(activity).equals(Arrays.asList("c.bin", "b.txt", "a.txt")));
        files(activity).onOptionsItemSelected(new RoboMenuItem(R.id.menuSort));
        idle();
        ((SortDialog) fragment("sort")).move(4, 1);
        await(() -> names(activity).equals(Arrays.asList("a.txt", "b.txt", "c.bin")));
        // Back goes up one folder and stays in the list.
        activity.onBackPressed();
        await(() -> names(activity).contains("hello.txt"));
        // Back leaves the files fragment visible instead of closing it.
        assertTrue(files(activity).isVisible());
    }

    /** A folder's audio files are read for their tags, also when one of them is of a type the app does not read (.oga). */
    @Test
    public void listingReadsTheOtherFilesPastOneItDoesNotRead() throws Exception {
        FileNode dir = volume.getRoot().getChild("DIR");
        // Both files are written into DIR on the volume before DIR is opened, so its first listing
        // includes them. voice.oga holds the bytes of the a.ogg sample.
        FsFixture.write(dir.getChild("song.mp3"), Files.readAllBytes(MediaFiles.file("a.mp3").toPath()));
        FsFixture.write(dir.getChild("voice.oga"), Files.readAllBytes(MediaFiles.file("a.ogg").toPath()));
        openDir();
        // The row becomes a MediaFileEntry only once its tags are read, so the wait covers the
        // background read.
        await(() -> entry(activity, "song.mp3") instanceof MediaFileEntry);
        // "Song" comes from the tags in the a.mp3 sample; reaching it shows that voice.oga did not
        // stop the read of the other files.
        assertEquals("Song", ((MediaFileEntry) entry(activity, "song.mp3")).getTitle());
    }

    @Test
    public void filtersAndDeletesASelectedRange() throws Exception {
        openDir();
        // "b.t" matches only b.txt. The empty query then brings back all three rows.
        files(activity).onQueryTextChange("b.t");
        await(() -> names(activity).equals(Arrays.asList("b.txt")));
        files(activity).onQueryTextChange("");
        await(() -> names(activity).size() == 3);
        // Long click on the first row starts the selection, a click on the last one, then Select range.
        androidx.recyclerview.widget.RecyclerView list = files(activity).recyclerView;
        // An unlaid RecyclerView has no view holders, and findViewHolderForAdapterPosition would
        // return null. Measuring and laying it out creates holders for rows 0 and 2.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        files(activity).onLongClick(list.findViewHolderForAdapterPosition(0).itemView);
        idle();
        // With selection started on row 0, a click on row 2 sets the other end, so Select range
        // covers rows 0 to 2, which is 3 entries.
        files(activity).onItemAction((BaseClickableHolder) list.findViewHolderForAdapterPosition(2), 2);
        files(activity).onActionItemClicked(files(activity).actionMode, new RoboMenuItem(R.id.menuSelectRange));
        assertEquals(3, files(activity).sessionState.selected.size());
        files(activity).onActionItemClicked(files(activity).actionMode, new RoboMenuItem(R.id.menuDelete));
        idle();
        await(() -> fragment("confirmAction") != null);
        DialogFragment confirm = (DialogFragment) fragment("confirmAction");
        ((DialogInterface.OnClickListener) confirm).onClick(confirm.getDialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> names(activity).isEmpty());
        // Checked on the volume itself, not only in the now empty listing.
        assertTrue(volume.getRoot().getChild("DIR").getChildren().length == 0);
    }

    @Test
    public void splitScreenCopiesIntoTheOtherPane() throws Exception {
        files(activity).onOptionsItemSelected(new RoboMenuItem(R.id.menuSplitScreen));
        // With no second volume the split screen asks for one: phone storage's row.
        await(() -> fragment("filesDest") != null);
        ButtonDialogFragment dest = (ButtonDialogFragment) fragment("filesDest");
        await(() -> dest.getChildFragmentManager().findFragmentById(R.id.container_dialog) instanceof StorageFragment);
        ((StorageFragment) dest.getChildFragmentManager().findFragmentById(R.id.container_dialog)).onItemAction(null, 0);
        SplitFilesFragment split = (SplitFilesFragment) fragment("splitFiles");
        // Both panes must be ready before the copy starts. The primary pane lists 2 rows, DIR and
        // hello.txt, and the secondary pane has a pending session.
        await(() -> split.secondaryPane != null && split.secondaryPane.sessionState != null
                && split.secondaryPane.sessionState.getPending() != null
                && split.primaryPane.adapter.getItemCount() == 2);
        FileListFragment drive = split.primaryPane;
        // The row is looked up in the primary pane's items, because files(activity) may refer to
        // another pane in split mode.
        int row = drive.adapter.indexOf(drive.adapter.items.stream()
                .filter(e -> ((MediaEntry) e).getName().equals("hello.txt")).findFirst().get());
        activity.handleMenuAction(new RoboMenuItem(R.id.menuCopy), drive.createItemModel(row));
        await(() -> fragment("confirmAction") != null);
        DialogFragment confirm = (DialogFragment) fragment("confirmAction");
        ((DialogInterface.OnClickListener) confirm).onClick(confirm.getDialog(), DialogInterface.BUTTON_POSITIVE);
        // 12 is the byte length of "hello world\n", the fixture's hello.txt, so the wait ends when
        // the whole file has arrived.
        await(() -> new File(phone, "hello.txt").length() == 12);
    }

    private void newFolder(String name) throws InterruptedException {
        files(activity).onOptionsItemSelected(new RoboMenuItem(R.id.menuNewFolder));
        await(() -> fragment("newFolder") != null);
        NewFolderDialog dialog = (NewFolderDialog) fragment("newFolder");
        // The name is set before the positive button, and the dialog is dismissed afterwards, as
        // the button alone may not close it.
        dialog.nameField.setText(name);
        dialog.onClick(dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        dialog.dismiss();
        await(() -> names(activity).contains(name));
    }

    /** New folder, then again once the drive is unmounted from the menu, plugged in again and mounted anew. */
    @Test
    public void createsNewFolderAlsoAfterTheDriveIsMountedAgain() throws Exception {
        newFolder("NEWDIR");
        assertTrue(volume.getRoot().getChild("NEWDIR").isDirectory());
        // The new folder action must have finished before unmount, or the unmount could meet a
        // pending action.
        await(() -> activity.getActionViewModel().pendingAction == null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuUnmount));
        idle();
        // After unmount, slot 0 of the file system manager is empty.
        assertNull(((NexusUsbApplication) activity.getApplication()).getFileSystemManager().getFileSystem(0));
        // The same image is mounted again, so NEWDIR written earlier is still on it.
        FatVolume again = FsFixture.mountOnDrive(image, 1);
        activity.onVolumeFragment(again, null);
        openFiles();
        // Identity check: the files list must use the new volume object, not the one that was
        // unmounted.
        await(() -> names(activity).contains("NEWDIR") && files(activity).getFileSystem2() == again);
        newFolder("AfterRemount");
        assertTrue(again.getRoot().getChild("AfterRemount").isDirectory());
    }

    @Test
    public void renamesFile() throws Exception {
        runOnEntry("hello.txt", R.id.menuRename);
        await(() -> fragment("rename") != null);
        RenameDialogFragment dialog = (RenameDialogFragment) fragment("rename");
        dialog.nameInput.setText("bye.txt");
        dialog.onClick(dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> names(activity).contains("bye.txt"));
        assertFalse(exists(volume.getRoot(), "hello.txt"));
        // The renamed file keeps its 12-byte content.
        assertArrayEquals("hello world\n".getBytes(), FsFixture.read(volume.getRoot().getChild("bye.txt")));
    }

    /** New folder with an empty name creates nothing and ends that action, so the Delete that follows runs. */
    @Test
    public void deletesFileAfterAnEmptyNewFolderName() throws Exception {
        files(activity).onOptionsItemSelected(new RoboMenuItem(R.id.menuNewFolder));
        await(() -> fragment("newFolder") != null);
        NewFolderDialog dialog = (NewFolderDialog) fragment("newFolder");
        // The positive button is pressed with the name field left untouched.
        dialog.onClick(dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        dialog.dismiss();
        idle();
        runOnEntry("hello.txt", R.id.menuDelete);
        await(() -> fragment("confirmAction") != null);
        DialogFragment confirm = (DialogFragment) fragment("confirmAction");
        ((DialogInterface.OnClickListener) confirm).onClick(confirm.getDialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> !names(activity).contains("hello.txt"));
        assertFalse(exists(volume.getRoot(), "hello.txt"));
    }

    @Test
    public void copiesToPhoneStorageOverwritingChosenFile() throws Exception {
        // A 3-byte "old" file is placed first, so a length of 12 below can only come from an
        // overwrite.
        Files.write(new File(phone, "hello.txt").toPath(), "old".getBytes());
        runOnEntry("hello.txt", R.id.menuCopy);
        await(() -> fragment("destDialog") != null);
        // The picker lists phone storage: its row opens the volume in the dialog.
        ButtonDialogFragment destDialog = (ButtonDialogFragment) fragment("destDialog");
        await(() -> destDialog.getChildFragmentManager().findFragmentById(R.id.container_dialog) instanceof StorageFragment);
        StorageFragment storage = (StorageFragment) destDialog.getChildFragmentManager().findFragmentById(R.id.container_dialog);
        // Row 0 opens phone storage inside the destination dialog.
        storage.onItemAction(null, 0);
        await(() -> destDialog.getChildFragmentManager().findFragmentByTag("destFolder") != null);
        DestFolderFragment dest = (DestFolderFragment) destDialog.getChildFragmentManager().findFragmentByTag("destFolder");
        // The folder view's pending state must exist before its positive button is registered.
        await(() -> dest.viewModel != null && dest.viewModel.getPending() != null);
        dest.register(DialogInterface.BUTTON_POSITIVE, destDialog);
        // hello.txt is there already: the overwrite list asks; all are chosen.
        await(() -> fragment("overwriteDialog") != null);
        ButtonDialogFragment overwrite = (ButtonDialogFragment) fragment("overwriteDialog");
        await(() -> overwrite.getChildFragmentManager().findFragmentByTag("confirmOverwrites") != null);
        OverwriteListFragment list = (OverwriteListFragment) overwrite.getChildFragmentManager()
                .findFragmentByTag("confirmOverwrites");
        await(() -> list.adapter.getItemCount() > 0);
        // Select all marks every listed conflict for overwriting, here hello.txt.
        list.onMenuItemClick(new RoboMenuItem(R.id.menuSelectAll));
        list.register(DialogInterface.BUTTON_POSITIVE, overwrite);
        await(() -> new File(phone, "hello.txt").length() == 12);
        assertEquals("hello world\n", new String(Files.readAllBytes(new File(phone, "hello.txt").toPath())));
    }

    @Test
    public void copiesFolderFromPhoneStorageToDrive() throws Exception {
        File pics = new File(phone, "PICS");
        pics.mkdir();
        Files.write(new File(pics, "x.txt").toPath(), "x".getBytes());
        // Back to the home screen, then phone storage's row opens it in place of the drive.
        activity.onBackPressed();
        idle();
        activity.onBackPressed();
        await(() -> activity.getCurrentFragment() instanceof StorageFragment);
        ((StorageFragment) activity.getCurrentFragment()).onItemAction(null, 0);
        openFiles();
        await(() -> names(activity).contains("PICS"));
        runOnEntry("PICS", R.id.menuCopy);
        // No folder is named, so the copy goes to the volume's root.
        pickDestination(activity, volume);
        await(() -> exists(volume.getRoot(), "PICS", "x.txt"));
        // Waiting for the action to end means the copy is complete before the bytes are read.
        await(() -> activity.getActionViewModel().pendingAction == null);
        assertArrayEquals("x".getBytes(), FsFixture.read(volume.getRoot().getChild("PICS").getChild("x.txt")));
    }

    /** A move into a folder picked in the picker's list; the drive then unmounts (nothing holds it). */
    @Test
    public void movesFileToAnotherFolderOfTheDrive() throws Exception {
        runOnEntry("hello.txt", R.id.menuMove);
        // "DIR" names the destination folder inside the volume.
        pickDestination(activity, volume, "DIR");
        // Both conditions are needed for a move: the file is in DIR and gone from the root.
        await(() -> exists(volume.getRoot(), "DIR", "hello.txt") && !exists(volume.getRoot(), "hello.txt"));
        await(() -> !names(activity).contains("hello.txt"));
        assertArrayEquals("hello world\n".getBytes(), FsFixture.read(volume.getRoot().getChild("DIR").getChild("hello.txt")));
        await(() -> activity.getActionViewModel().pendingAction == null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuUnmount));
        idle();
        // No in-use dialog appears, and the unmount empties slot 0.
        assertNull(fragment("driveInUse"));
        assertNull(((NexusUsbApplication) activity.getApplication()).getFileSystemManager().getFileSystem(0));
    }

    @Test
    public void zipsFolderFilesAndExtractsThem() throws Exception {
        openDir();
        // Select all marks a.txt, b.txt and c.bin in DIR before the zip is started.
        files(activity).onOptionsItemSelected(new RoboMenuItem(R.id.menuSelectAll));
        idle();
        files(activity).onActionItemClicked(files(activity).actionMode, new RoboMenuItem(R.id.menuZip));
        idle();
        pickDestination(activity, volume);
        // The archive is written to the root as DIR.zip. Waiting for the action to end keeps the
        // extract from overlapping the zip.
        await(() -> exists(volume.getRoot(), "DIR.zip") && activity.getActionViewModel().pendingAction == null);
        // Back returns to the root, where DIR.zip is listed.
        activity.onBackPressed();
        await(() -> names(activity).contains("DIR.zip"));
        runOnEntry("DIR.zip", R.id.menuExtractAll);
        pickDestination(activity, volume);
        // Extracting into the root creates c.bin there beside the existing DIR.
        await(() -> exists(volume.getRoot(), "DIR") && exists(volume.getRoot(), "c.bin"));
        // The extracted c.bin must match FsFixture.pattern(70000) byte for byte.
        assertArrayEquals(FsFixture.pattern(70000), FsFixture.read(volume.getRoot().getChild("c.bin")));
    }

    /** The picker reopens the folder of the last copy on the drive and goes up from there to the drive's top. */
    @Test
    public void copiesIntoAFolderThenIntoTheRoot() throws Exception {
        runOnEntry("hello.txt", R.id.menuCopy);
        pickDestination(activity, volume, "DIR");
        // The first copy must be finished before DIR is opened for the second.
        await(() -> exists(volume.getRoot(), "DIR", "hello.txt") && activity.getActionViewModel().pendingAction == null);
        openDir();
        runOnEntry("a.txt", R.id.menuCopy);
        pickDestination(activity, volume);
        await(() -> exists(volume.getRoot(), "a.txt"));
        // a.txt holds the single byte "a"; a copy at the root shows that the picker went back up
        // from DIR.
        assertArrayEquals("a".getBytes(), FsFixture.read(volume.getRoot().getChild("a.txt")));
    }

    /** A copy of a listed file that is gone by the time it runs fails, and the failure is shown. */
    @Test
    public void copyOfAFileGoneMeanwhileReportsTheFailure() throws Exception {
        runOnEntry("hello.txt", R.id.menuCopy);
        // The file is deleted after the copy is chosen but before its destination is picked.
        volume.getRoot().getChild("hello.txt").delete();
        pickDestination(activity, volume, "DIR");
        await(() -> activity.snackContainer.getSnack() instanceof com.lorsalor.widget.SnackError);
        String message = ((android.widget.TextView) activity.snackContainer.getSnack()).getText().toString();
        // The snack text is the failed message filled with the Copy action's name. It is passed as
        // the assertion message so a mismatch shows it.
        assertTrue(message, message.startsWith(activity.getString(R.string.failed, activity.getString(R.string.actionCopy))));
        assertFalse(exists(volume.getRoot(), "DIR", "hello.txt"));
    }

    @Test
    public void copyIsRefusedWhileWritingIsOff() throws Exception {
        // Only enableWrite is turned off; enableWriteTerms stays on from setUp.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("enableWrite", false).commit();
        runOnEntry("hello.txt", R.id.menuCopy);
        // No destination picker opens, a toast names the write setting, and no action is left
        // pending.
        assertNull(fragment("destDialog"));
        assertEquals(activity.getString(R.string.prefEnableWrite), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getActionViewModel().pendingAction);
    }

    @Test
    public void driveMountedWithoutWriteTermsIsReadOnly() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("enableWriteTerms", false).commit();
        // Mounted with write terms off, on drive 2, from its own fresh image.
        FatVolume readOnly = FsFixture.mountOnDrive(FsFixture.fatImage(tmp.newFolder()), 2);
        activity.onVolumeFragment(readOnly, null);
        openFiles();
        await(() -> names(activity).contains("DIR") && files(activity).getFileSystem2() == readOnly);
        // The options menu is rebuilt, so New folder reflects the read-only mount.
        activity.invalidateOptionsMenu();
        idle();
        assertFalse(files(activity).newFolderItem.isEnabled());
        // A copy onto it fails and leaves nothing behind.
        openDir();
        runOnEntry("a.txt", R.id.menuCopy);
        pickDestination(activity, readOnly);
        // The copy's error is reported through the event bus's current entry.
        await(() -> EventBus.getInstance().current != null && EventBus.getInstance().current.error != null);
        assertFalse(exists(readOnly.getRoot(), "a.txt"));
    }

    @Test
    public void ejectDialogUnmountsTheChosenVolume() throws Exception {
        File second = new File(tmp.newFolder(), "second.img");
        // A 40 MB image, formatted FAT32 with the label SECOND, becomes a second volume.
        FsFixture.run("truncate", "-s", "40M", second.getPath());
        FsFixture.run("mkfs.vfat", "-F", "32", "-n", "SECOND", second.getPath());
        FileSystemManager manager = ((NexusUsbApplication) activity.getApplication()).getFileSystemManager();
        // Installed in slot 1, so the eject dialog has two volumes to list.
        manager.setFileSystem(FsFixture.mountOnDrive(second, 2), 1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuUnmount));
        idle();
        EjectDialogFragment eject = (EjectDialogFragment) fragment("unmount");
        ListView volumes = eject.getDialog().findViewById(R.id.list_view);
        assertEquals(2, volumes.getCount());
        // Row order is not fixed. first is the row whose fileId equals the first volume's size,
        // and 1 - first is SECOND's row. For example, if row 0 matches, first is 0 and SECOND is
        // read from row 1.
        int first = ((FileSummary) volumes.getItemAtPosition(0)).fileId == volume.getSize() ? 0 : 1;
        // Each row names the volume and its capacity (40 MB image, less the FAT32 reserved sectors and tables).
        assertEquals("SECOND 39.5 MB", volumes.getItemAtPosition(1 - first).toString());
        // Clicking the first volume's row unmounts it: slot 0 empties, the files fragment goes,
        // and slot 1 keeps SECOND.
        volumes.performItemClick(null, first, first);
        idle();
        assertNull(manager.getFileSystem(0));
        assertNull(fragment("files"));
        // trim() because FAT volume labels are space-padded to 11 characters.
        assertEquals("SECOND", manager.getFileSystem(1).getName().trim());
    }
}
