/*
 * Runs the importer activity under Robolectric against a FAT32 image mounted on drive 1. It checks
 * how a file on the image is handed to other apps (view, share, edit) and how files shared into
 * the app are written onto the image. setUp stores the write preferences, registers the documents
 * provider, binds TransferService, hands the volume to the activity and opens every media entry of
 * mode 0, so each test starts from a file list of two items. Tests that write poll the node's
 * length with await, because the copy finishes after the call that starts it.
 */
package com.lorsalor.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lanmebex.nexususb.importer.StartApp.await;
import static com.lanmebex.nexususb.importer.StartApp.files;
import static com.lanmebex.nexususb.importer.StartApp.idle;
import static com.lanmebex.nexususb.importer.StartApp.entry;
import static com.lanmebex.nexususb.importer.StartApp.pickDestination;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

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

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import app.batch.TypedEntry;
import app.media.metadata.MetaFileTypes;
import app.storage.docs.ShadowProxyStorageManager;
import app.ui.FileSelection;
import app.ui.MediaListFragment;
import com.lanmebex.nexususb.importer.FileOpenErrorDialog;
import com.lanmebex.nexususb.importer.NexusUsbImporterActivity;
import com.lanmebex.nexususb.importer.R;
import com.lanmebex.nexususb.importer.StartApp;
import com.lorsalor.nmi.provider.ImporterDocumentsProvider;
import com.lorsalor.util.TransferService;
import exfat.FatVolume;
import fat.FsFixture;
import storage.file.FileNode;
import usb.standin.ShadowBulkConnection;

/**
 * Open with another app and incoming shares from the browse screen of a FAT32 image on the
 * stand-in drive (FsFixture: /hello.txt), opened as the device screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBulkConnection.class, ShadowProxyStorageManager.class})
public class OpenAndShareTest {
    // A fresh folder per test holds the image and the files to be shared; JUnit deletes it
    // afterwards.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    // Both fields are set anew by setUp before each test and are read by the helpers as well as
    // the tests.
    private FatVolume volume;
    private NexusUsbImporterActivity activity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.setUpPhone(app);
        // commit() stores synchronously, so the activity built below reads write access as already
        // enabled; shares and edit results are copied onto the volume only with these keys set.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableWriteTerms", true)
                .putBoolean("enableWrite", true).putBoolean("sideBySide_0", false).commit();
        volume = FsFixture.mountOnDrive(FsFixture.fatImage(tmp.newFolder()), 1);
        // Registering the documents provider lets the content resolver open the document URIs that
        // the tests read back.
        Robolectric.buildContentProvider(ImporterDocumentsProvider.class).create();
        TransferService service = Robolectric.setupService(TransferService.class);
        // Robolectric's bindService connects only to components mapped here, so the activity
        // receives the binder of the service built just above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TransferService.class),
                service.binder);
        activity = Robolectric.buildActivity(NexusUsbImporterActivity.class).setup().get();
        idle();
        activity.onVolumeFragment(volume, null);
        idle();
        // The media list is scanned by index, and each TypedEntry with mode 0 is opened with no
        // view passed.
        MediaListFragment media = (MediaListFragment) fragment("media");
        for (int i = 0; i < media.adapter.getItemCount(); i++) {
            if (((TypedEntry) media.adapter.getItem(i)).mode == 0) media.onItemAction(null, i);
        }
        // The null checks come first so the condition returns false rather than throwing while the
        // files fragment or its adapter is still missing.
        await(() -> files(activity) != null && files(activity).adapter != null && files(activity).adapter.items.size() == 2);
    }

    // Returns null when no fragment holds the tag, which the failed-share test relies on for
    // "destDialog".
    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    // Acts on the row by its current adapter index, then idles so the started intent or the dialog
    // exists before the test looks for it.
    private void click(String name) {
        files(activity).onItemAction(null, indexOf(name));
        idle();
    }

    @Test
    public void openingAFileViewsItsContentUri() throws Exception {
        click("hello.txt");
        // getNextStartedActivity gives the intent the click started, and the assertions open its
        // data URI as a receiving app would.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(DocumentsContract.isDocumentUri(activity, view.getData()));
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertEquals("hello world\n", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void withoutAViewerTheErrorDialogShows() throws Exception {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, so the VIEW intent fails and the error path runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click("hello.txt");
        // The dialog lives in the platform fragment manager, not the support one, under tag "h".
        FileOpenErrorDialog dialog = (FileOpenErrorDialog) activity.getFragmentManager().findFragmentByTag("h");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals("hello.txt", dialog.getArguments().getString("fileName"));
    }

    @Test
    public void incomingSharesAreCopiedToTheChosenFolder() throws Exception {
        File shared = new File(tmp.newFolder(), "shared.txt");
        Files.write(shared.toPath(), "from another app".getBytes("UTF-8"));
        // The second one comes as a content URI (an app's FileProvider; here the app's own).
        File phone = activity.getSystemService(android.os.storage.StorageManager.class).getPrimaryStorageVolume().getDirectory();
        // The file lies in primary storage, so FileProvider can give it a content URI.
        File other = new File(phone, "other.txt");
        Files.write(other.toPath(), "by content uri".getBytes("UTF-8"));
        Robolectric.buildContentProvider(androidx.core.content.FileProvider.class).create();
        java.util.ArrayList<Uri> uris = new java.util.ArrayList<>(java.util.Arrays.asList(Uri.fromFile(shared),
                androidx.core.content.FileProvider.getUriForFile(activity, "com.lorsalor.ume.fileprovider", other)));
        activity.onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        pickDestination(activity, volume, "DIR");
        // length returns -1 until the file exists, so await keeps polling; 16 is the byte count of
        // "from another app".
        await(() -> length("DIR", "shared.txt") == 16);
        assertEquals("from another app", new String(FsFixture.read(volume.getRoot().getChild("DIR").getChild("shared.txt")), "UTF-8"));
        // 14 is the byte count of "by content uri".
        await(() -> length("DIR", "other.txt") == 14);
    }

    /** A share whose content URI does not open (no such provider) is reported on the screen. */
    @Test
    public void aShareThatDoesNotOpenIsReported() throws Exception {
        // No provider is registered under this authority, so opening the stream fails.
        Uri gone = Uri.parse("content://com.example.gone/shared.txt");
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, gone));
        await(() -> activity.snackContainer.getSnack() instanceof com.lorsalor.widget.SnackError);
        String message = ((android.widget.TextView) activity.snackContainer.getSnack()).getText().toString();
        assertTrue(message, message.startsWith("Retrieve Uris Failed"));
        // When the URIs cannot be read, no destination picker is opened.
        assertEquals(null, fragment("destDialog"));
    }

    /** The length of the file at the path on the volume, or -1 while there is none. */
    private long length(String... path) {
        try {
            FileNode node = volume.getRoot();
            // getChild is followed one name at a time; any exception, such as a node not yet
            // created, gives -1.
            for (String name : path) node = node.getChild(name);
            return node.getLength();
        } catch (Exception e) {
            return -1;
        }
    }

    private int indexOf(String name) {
        return files(activity).adapter.indexOf(entry(activity, name));
    }

    @Test
    public void sharingAFileSendsItsContentUri() throws Exception {
        // The row's item model is the selection that the share action receives.
        activity.handleMenuAction(new RoboMenuItem(R.id.menuShare), files(activity).createItemModel(indexOf("hello.txt")));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser, and the SEND intent sits inside it under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        try (InputStream in = activity.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals("hello world\n", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** The one editor for JPEG gets the file's URI; its result is written back over the file. */
    @Test
    public void editedResultIsWrittenBack() throws Exception {
        FileNode pic = volume.getRoot().getChild("PIC.JPG");
        // PIC.JPG starts at 3 bytes, so the later length of 6 ("edited") can only come from the
        // write-back.
        FsFixture.write(pic, new byte[]{1, 2, 3});
        ResolveInfo editor = new ResolveInfo();
        editor.activityInfo = new ActivityInfo();
        editor.activityInfo.packageName = "org.example.editor";
        editor.activityInfo.name = "org.example.editor.Edit";
        editor.activityInfo.applicationInfo = new ApplicationInfo();
        editor.activityInfo.applicationInfo.packageName = "org.example.editor";
        // Exactly one activity now resolves ACTION_EDIT for image/jpeg, so the edit intent goes to
        // it rather than to a chooser.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_EDIT).setType("image/jpeg"), editor);
        activity.handleMenuAction(new RoboMenuItem(R.id.menuEdit),
                new FileSelection(MetaFileTypes.createFile(pic, activity), volume));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        File result = new File(tmp.newFolder(), "edited.jpg");
        Files.write(result.toPath(), "edited".getBytes("UTF-8"));
        // The editor's result is delivered by calling onActivityResult directly with request code
        // 2049, RESULT_OK and a file URI to the edited bytes.
        activity.onActivityResult(2049, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(result)));
        await(() -> length("PIC.JPG") == 6);
        assertEquals("edited", new String(FsFixture.read(volume.getRoot().getChild("PIC.JPG")), "UTF-8"));
    }
}
