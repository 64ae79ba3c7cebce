/*
 * Checks two settings through the real settings screen. Ticking the WebDAV box moves a running
 * server from a port the system picked to 8321 and enables the exposeServer option. Choosing
 * "never" for automatic launch leaves the USB-attached intent with no activity to resolve to. Each
 * test first sets up the phone host and mounts a FAT32 image from a temporary folder, so the
 * server has a volume to serve.
 */
package com.lanmebex.nexususb.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import app.ui.SettingsFragment;
import fat.FsFixture;

/** Settings (J19): the server setting restarts the server, the auto-launch setting turns the USB launch alias off. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Each test gets a fresh folder for the FAT32 image, which is deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private NexusUsbImporterApplication app;

    @Before
    public void mount() throws Exception {
        // Robolectric creates the service named in the manifest and calls its onBind.
        System.setProperty("robolectric.bindRealServices", "true");
        app = (NexusUsbImporterApplication) RuntimeEnvironment.getApplication();
        // The phone host must be set up before the image is mounted.
        StartApp.setUpPhone(app);
        app.getFileSystemManager().setFileSystem(FsFixture.mountFat32(folder.getRoot()), 0);
    }

    @After
    public void stop() {
        app.stopServer();
        // Runs what stopServer left queued on the main looper, so it does not spill into the next
        // test.
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("robolectric.bindRealServices");
    }

    private SettingsFragment openSettings() {
        NexusUsbImporterActivity activity = Robolectric.buildActivity(NexusUsbImporterActivity.class).setup().get();
        // Opens settings as the menu item does; the idle below lets the fragment transaction
        // commit before the fragment is looked up in the container.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuPrefs));
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_primary);
    }

    private String awaitServer() throws Exception {
        // Polls at most 250 times with 20 ms pauses, about 5 s, idling each round so main-thread
        // callbacks can mark the server ready.
        for (int i = 0; i < 250 && !app.isReady(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("server ready", app.isReady());
        String url = ServerConnectionReceiver.buildServerUrl(app.serviceConnection).toString();
        return url.substring(url.lastIndexOf(':') + 1);
    }

    @Test
    public void enablingWebdavRestartsServerOnWebdavPort() throws Exception {
        // The server runs, as it does for a file that is viewed, on a port that the system picks.
        app.runWhenReady(null);
        String port = awaitServer();
        SettingsFragment settings = openSettings();
        ((CheckBoxPreference) settings.findPreference("enableWebdav")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.findPreference("exposeServer").isEnabled());
        assertEquals("8321", awaitServer());
        // A different first port proves the server was restarted, not left where it was.
        assertTrue(!port.equals("8321"));
    }

    @Test
    public void launchSettingNeverTurnsOffUsbAutoLaunch() {
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.getPackageName());
        // Precondition: before the change, some activity of the package resolves the attach
        // intent.
        assertNotNull(app.getPackageManager().resolveActivity(attached, 0));
        ListPreference launch = (ListPreference) openSettings().findPreference("launchAutomaticallyMulti");
        launch.setValue("never");
        shadowOf(Looper.getMainLooper()).idle();
        // Null shows the package no longer resolves the attach intent to any activity.
        assertNull(app.getPackageManager().resolveActivity(attached, 0));
    }
}
