/*
 * Checks the launcher's home screen and main menu: the storage rows, the all-files-access prompt,
 * and the settings, about and debug-log items. start runs the activity through its full lifecycle
 * and idles the main looper, so fragments posted while starting are attached before any lookup.
 * rowText lays out the RecyclerView so that its rows exist. setUp prepares the phone with
 * StartApp.setUpPhone before each test.
 */
package com.lanmebex.nexususb.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import app.ui.SettingsFragment;
import app.ui.StorageFragment;
import usb.standin.ScsiDiskInterface;
import usb.standin.ShadowBulkConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBulkConnection.class)
public class LauncherTest {
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.setUpPhone(app);
    }

    private NexusUsbImporterActivity start() {
        ActivityController<NexusUsbImporterActivity> controller =
                Robolectric.buildActivity(NexusUsbImporterActivity.class).setup();
        // Without this idle, transactions the activity queued during setup could still be pending
        // when the test looks up fragments.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String rowText(NexusUsbImporterActivity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list has no size until it is measured and laid out, and until then getChildAt
        // returns nothing.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.getChildAt(row).findViewById(R.id.text_primary)).getText().toString();
    }

    @Test
    public void launcherShowsPhoneStorageOnHomeScreen() {
        NexusUsbImporterActivity activity = start();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("storage") instanceof StorageFragment);
        assertEquals("Internal storage", rowText(activity, 0));
    }

    @Test
    public void attachedDriveIsListedBesidePhoneStorage() throws Exception {
        // A 1 MiB file of zero bytes, deleted when the JVM exits; this test reads only the device
        // row, not any contents.
        File image = File.createTempFile("drive", ".img");
        image.deleteOnExit();
        java.nio.file.Files.write(image.toPath(), new byte[1024 * 1024]);
        ScsiDiskInterface.attach(RuntimeEnvironment.getApplication(), 1, image);
        NexusUsbImporterActivity activity = start();
        assertEquals("Internal storage", rowText(activity, 0));
        assertEquals("Stand-in device", rowText(activity, 1));
    }

    @Test
    public void withoutAllFilesAccessTheLauncherAsksForIt() {
        Application app = RuntimeEnvironment.getApplication();
        // Setting the all-files-access op to MODE_IGNORED for this uid leaves the app without that
        // access, so the launcher shows its allow button.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        NexusUsbImporterActivity activity = start();
        activity.findViewById(R.id.allow).performClick();
        // The click's settings intent is read back from the shadow's queue of started activities.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
    }

    @Test
    public void mainMenuOpensSettingsAboutAndDebugLog() {
        NexusUsbImporterActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuPrefs));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_primary) instanceof SettingsFragment);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuAbout));
        shadowOf(Looper.getMainLooper()).idle();
        // The about dialog is a platform DialogFragment, so it is found through getFragmentManager
        // rather than the support manager.
        android.app.Dialog about = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("about")).getDialog();
        assertTrue(about.isShowing());
        // the version of the installed package
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().matches("(?s)Version\\s+1\\.0\n.*"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuSendDebug));
        // The debug log leaves the app as an ACTION_SEND intent.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
    }
}
