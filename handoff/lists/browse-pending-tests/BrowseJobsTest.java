package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.batch.TypedEntry;
import app.media.metadata.MediaEntry;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.NexusUsbImporterActivity;
import com.lanmebex.nexususb.importer.R;
import exfat.FatVolume;
import fat.FsFixture;
import app.storage.docs.StorageVolume2;
import objects.BaseFile;
import storage.file.FileNode;

/** Browse and file operations (J3, J4, J11) from the launcher on a mounted FAT32 image. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FatVolume volume;
    private NexusUsbImporterActivity activity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // All-files access granted (app op 92, MANAGE_EXTERNAL_STORAGE) over an external storage folder.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(92, app.getApplicationInfo().uid,
                app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableWriteTerms", false)
                .putBoolean("enableWrite", true).putBoolean("sideBySide_0", false).commit();
        volume = FsFixture.mountFat32(tmp.newFolder());
        // The transfer service is bound as Android binds it.
        com.lorsalor.util.TransferService service = Robolectric.setupService(com.lorsalor.util.TransferService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, com.lorsalor.util.TransferService.class), service.binder);
        activity = Robolectric.buildActivity(NexusUsbImporterActivity.class).setup().get();
        ((NexusUsbApplication) app).getFileSystemManager().setFileSystem(volume, 0);
        activity.onSectionSelected(new TypedEntry(0, 0, 0, (byte) 0), 0);
        await(() -> names().contains("DIR"));
    }

    /** Runs the main looper until the condition holds; listings and jobs run on worker threads. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private FileListFragment files() {
        return (FileListFragment) activity.getSupportFragmentManager().findFragmentByTag("files");
    }

    private MediaEntry entry(String name) {
        for (Object item : files().adapter.items) {
            if (((MediaEntry) item).getName().equals(name)) return (MediaEntry) item;
        }
        throw new AssertionError(name + " not listed");
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        FileListFragment files = files();
        if (files != null && files.adapter != null) {
            for (Object item : files.adapter.items) names.add(((MediaEntry) item).getName());
        }
        return names;
    }

    private boolean exists(FileNode dir, String name) {
        try {
            return dir.getChild(name).exists();
        } catch (Exception e) {
            return false;
        }
    }

    /** Selects one row and runs a menu item on it, as the row's popup menu does. */
    private void runOnEntry(String name, int menuId) {
        FileListFragment files = files();
        activity.handleMenuAction(new RoboMenuItem(menuId), new FileSelection(entry(name), files.getFileSystem2()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickPositive(String tag) throws InterruptedException {
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((DialogInterface.OnClickListener) dialog).onClick(dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void listsRootAndOpensFolder() throws Exception {
        assertEquals(new HashSet<>(Arrays.asList("DIR", "hello.txt")), new HashSet<>(names()));
        files().selectItem(0, entry("DIR"));
        await(() -> names().contains("c.bin"));
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.txt", "c.bin")), new HashSet<>(names()));
    }

    @Test
    public void sortsBySize() throws Exception {
        files().selectItem(0, entry("DIR"));
        await(() -> names().contains("c.bin"));
        activity.move(4, -1);
        await(() -> names().get(0).equals("c.bin"));
        assertEquals(Arrays.asList("c.bin", "b.txt", "a.txt"), names());
    }

    @Test
    public void createsNewFolder() throws Exception {
        activity.onNavigate(files().sessionState);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("newFolder") != null);
        NewFolderDialog dialog = (NewFolderDialog) activity.getSupportFragmentManager().findFragmentByTag("newFolder");
        dialog.nameField.setText("NEWDIR");
        dialog.onClick(dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> names().contains("NEWDIR"));
        assertTrue(volume.getRoot().getChild("NEWDIR").isDirectory());
    }

    @Test
    public void renamesFile() throws Exception {
        runOnEntry("hello.txt", R.id.menuRename);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("rename") != null);
        RenameDialogFragment dialog = (RenameDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rename");
        dialog.nameInput.setText("bye.txt");
        dialog.onClick(dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> exists(volume.getRoot(), "bye.txt"));
        assertFalse(exists(volume.getRoot(), "hello.txt"));
    }

    @Test
    public void deletesFile() throws Exception {
        runOnEntry("hello.txt", R.id.menuDelete);
        clickPositive("confirmAction");
        await(() -> !exists(volume.getRoot(), "hello.txt"));
        await(() -> !names().contains("hello.txt"));
    }

    @Test
    public void unmountsVolume() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuUnmount));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((NexusUsbApplication) activity.getApplication()).getFileSystemManager().getFileSystem(0));
    }

    @Test
    public void copiesFileToPhoneStorage() throws Exception {
        File phone = tmp.newFolder("phone");
        StorageVolume2 storage = new StorageVolume2(new BaseFile(phone.getPath()) { });
        ((NexusUsbApplication) activity.getApplication()).getFileSystemManager().setFileSystem(storage, 1);
        runOnEntry("hello.txt", R.id.menuCopy);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("destDialog") != null);
        ButtonDialogFragment destDialog =
                (ButtonDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("destDialog");
        activity.onVolumeFragment(storage, destDialog);
        await(() -> destDialog.getChildFragmentManager().findFragmentByTag("destFolder") != null);
        DestFolderFragment dest = (DestFolderFragment) destDialog.getChildFragmentManager().findFragmentByTag("destFolder");
        await(() -> dest.viewModel != null && dest.viewModel.getPending() != null);
        dest.register(DialogInterface.BUTTON_POSITIVE, destDialog);
        await(() -> new File(phone, "hello.txt").length() == 12);
    }
}
