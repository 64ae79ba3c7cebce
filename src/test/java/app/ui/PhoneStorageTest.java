/*
 * Exercises phone storage from the home screen in two ways. The first is the primary volume's
 * folder, prepared by StartApp.setUpPhone. The second is a removable card whose folder is
 * unreadable, for which the app asks for a document tree. A Robolectric shadow sends the
 * provider's old five-argument query to the Bundle form, and FolderProvider serves a temporary
 * folder as that tree. The first test lists the folder, copies a file into Backup and moves
 * another out. The second answers the picker with a granted tree and lists it through a SafVolume.
 * TransferService is bound to a real instance so that copies and moves run.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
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
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;

import app.batch.TypedEntry;
import app.storage.docs.SafVolume;
import app.storage.docs.StorageVolume2;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.NexusUsbImporterActivity;
import com.lanmebex.nexususb.importer.R;
import com.lanmebex.nexususb.importer.StartApp;
import com.lorsalor.fs.IFileSystem;

/** Phone storage from the home screen (J12): the primary volume's folder, and a granted document tree. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneStorageTest.ShadowDocumentsProvider.class)
public class PhoneStorageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File phone;
    private NexusUsbImporterActivity activity;

    /** Robolectric's resolver calls the old query form, which Android's resolver turns into the Bundle form. */
    @Implements(DocumentsProvider.class)
    public static final class ShadowDocumentsProvider {
        /**
         * The provider instance this shadow is attached to.
         */
        @RealObject
        DocumentsProvider provider;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Selection, arguments and sort order are dropped; FolderProvider ignores them anyway.
            return provider.query(uri, projection, (android.os.Bundle) null, null);
        }
    }

    /** A documents provider over a folder: the tree "CAFE-F00D:Docs" of a memory card and its files. */
    public static final class FolderProvider extends DocumentsProvider {
        /**
         * Document ids are TREE for the tree's root and TREE plus "/" plus a relative path below
         * it, for example TREE + "/a.txt"; the prefix before the colon matches the card's fs UUID.
         */
        static final String TREE = "CAFE-F00D:Docs";
        /**
         * Static so the test can set it before the provider is built.
         */
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            // Has no rows: the test reaches the tree through the granted URI, not through the
            // roots.
            return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
        }

        private File file(String id) {
            // Turns an id back into a file by cutting TREE and the slash, so TREE + "/Letters"
            // gives dir/Letters.
            return id.equals(TREE) ? dir : new File(dir, id.substring(TREE.length() + 1));
        }

        private static void addRow(MatrixCursor c, String id, File f) {
            // Every non-folder is reported as text/plain, and the flags are 0, so no document
            // offers any optional operation.
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_LAST_MODIFIED, f.lastModified()).add(Document.COLUMN_SIZE, f.length())
                    .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain")
                    .add(Document.COLUMN_FLAGS, 0);
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) {
            MatrixCursor c = new MatrixCursor(projection);
            addRow(c, id, file(id));
            return c;
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            MatrixCursor c = new MatrixCursor(projection);
            // Each child id is the parent id plus "/" plus the name, the form that file() decodes.
            for (File f : file(parentId).listFiles()) {
                addRow(c, parentId + "/" + f.getName(), f);
            }
            return c;
        }

        @Override
        public boolean isChildDocument(String parentId, String id) {
            // A plain prefix test, so any deeper descendant also counts as a child.
            return id.startsWith(parentId + "/");
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            // Opens the file read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.setUpPhone(app);
        // The primary volume's directory, set up by setUpPhone, serves as the phone folder.
        phone = app.getSystemService(StorageManager.class).getPrimaryStorageVolume().getDirectory();
        new File(phone, "Backup").mkdir();
        Files.write(new File(phone, "report.txt").toPath(), "quarterly".getBytes());
        // Write access is switched on with its terms accepted, which the copy and move need.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableWriteTerms", true)
                .putBoolean("enableWrite", true).putBoolean("sideBySide_0", false).commit();
        com.lorsalor.util.TransferService service = Robolectric.setupService(com.lorsalor.util.TransferService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, com.lorsalor.util.TransferService.class), service.binder);
    }

    private void start() {
        activity = Robolectric.buildActivity(NexusUsbImporterActivity.class).setup().get();
        idle();
    }

    /** Clicks the home screen's row of the first item of the type (and with the name, if one is given). */
    private void clickHomeRow(Class<?> type, String name) {
        StorageFragment home = (StorageFragment) activity.getSupportFragmentManager().findFragmentByTag("storage");
        int position = 0;
        // Walks forward until an item has the type and, when a name is given, that name; there is
        // no bound, so the row must exist.
        while (!type.isInstance(home.adapter.getItem(position))
                || name != null && !name.equals(((storage.file.PathInfo) home.adapter.getItem(position)).getName())) position++;
        clickRow(home.requireView().findViewById(R.id.recycler), position);
    }

    private IFileSystem fileSystem(int index) {
        return ((NexusUsbApplication) activity.getApplication()).getFileSystemManager().getFileSystem(index);
    }

    /** Copies report.txt into Backup, then moves Backup/draft.txt to the root, which the Backup list then drops. */
    @Test
    public void localFolderListsCopiesAndMoves() throws Exception {
        // Written before start, so the first listing of Backup already holds draft.txt.
        Files.write(new File(phone, "Backup/draft.txt").toPath(), "draft".getBytes());
        start();
        clickHomeRow(com.lorsalor.android.fs.LorsalorStorageVolume.class, null);
        // Tapping the primary volume mounts it in slot 0 as a StorageVolume2.
        assertTrue(fileSystem(0) instanceof StorageVolume2);
        activity.onSectionSelected(new TypedEntry(0, 0, 0, (byte) 0), 0);
        await(() -> names(activity).contains("report.txt"));
        assertEquals(List.of("Backup", "report.txt"), names(activity).stream().sorted().toList());
        // Copy into Backup, picked in the destination dialog on the same volume
        activity.handleMenuAction(new RoboMenuItem(R.id.menuCopy), new FileSelection(entry(activity, "report.txt"), fileSystem(0)));
        pickDestination(activity, fileSystem(0), "Backup");
        // 9 is the length of "quarterly".
        await(() -> new File(phone, "Backup/report.txt").length() == 9);
        // Waiting for pendingAction to clear makes sure the copy's action is over before the move
        // starts.
        await(() -> activity.getActionViewModel().pendingAction == null);
        // Opens Backup through its item action at its adapter position.
        files(activity).onItemAction(null, files(activity).adapter.indexOf(entry(activity, "Backup")));
        await(() -> names(activity).stream().sorted().toList().equals(List.of("draft.txt", "report.txt")));
        activity.handleMenuAction(new RoboMenuItem(R.id.menuMove), new FileSelection(entry(activity, "draft.txt"), fileSystem(0)));
        // With no folder named, the move goes to the volume's root.
        pickDestination(activity, fileSystem(0));
        await(() -> new File(phone, "draft.txt").exists());
        // After the move, the Backup list holds report.txt alone.
        await(() -> names(activity).equals(List.of("report.txt")));
    }

    @Test
    public void documentTreeListsItsFiles() throws Exception {
        // Set before the provider is created, since file() resolves every id against it.
        FolderProvider.dir = tmp.newFolder("docs");
        Files.write(new File(FolderProvider.dir, "a.txt").toPath(), "a".getBytes());
        new File(FolderProvider.dir, "Letters").mkdir();
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.documents";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        // Registers FolderProvider under test.documents, exported, granting URI permissions and
        // guarded by MANAGE_DOCUMENTS.
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        // A memory card whose folder the app cannot read: its row asks for a tree of it, and the user grants "Docs".
        StorageVolume card = new StorageVolumeBuilder("card", new File(tmp.getRoot(), "unreadable"), "SD card",
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid("CAFE-F00D").build();
        // The card's directory is never created, and its UUID matches the tree id's prefix.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(card);
        start();
        clickHomeRow(com.lorsalor.android.fs.LorsalorStorageVolume.class, "SD card");
        // Tapping the card started the tree picker for a result; the test answers it with the tree
        // URI and a persistable read grant.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent()
                .setData(DocumentsContract.buildTreeDocumentUri("test.documents", FolderProvider.TREE))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        // Runs the result handling, after which the home list gains a DocumentTreeFile row.
        idle();
        clickHomeRow(DocumentTreeFile.class, null);
        // Opening that row mounts the tree in slot 0 as a SafVolume.
        assertTrue(fileSystem(0) instanceof SafVolume);
        activity.onSectionSelected(new TypedEntry(0, 0, 0, (byte) 0), 0);
        await(() -> names(activity).contains("a.txt"));
        // Both of the tree's children are listed, sorted so that their order does not matter.
        assertEquals(List.of("Letters", "a.txt"), names(activity).stream().sorted().toList());
    }
}
