package com.lanmebex.nexususb.importer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.ToIntFunction;

import app.media.metadata.MediaEntry;
import app.ui.ButtonDialogFragment;
import app.ui.DestFolderFragment;
import app.ui.FileListFragment;
import com.lorsalor.fs.IFileSystem;

import usb.standin.ScsiDiskInterface;
import usb.standin.ShadowBulkConnection;

/**
 * The app's start on a Robolectric host (README): starts the Application and the launcher activity
 * as Android does, with the stand-in USB drive (stubs/test/java/usb/standin) attached for the disk
 * image named by the first argument, and prints the texts of the visible views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBulkConnection.class)
public class StartApp {
    public static void main(String[] args) {
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("start.image", args[0]);
        }
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        setUpPhone(app);
        String image = System.getProperty("start.image");
        if (image != null) {
            // The drive is attached as Android reports it: a mass-storage device in UsbManager.
            ScsiDiskInterface.attach(app, 1, new File(image));
        }
        // The launcher's intent (MAIN, LAUNCHER) for the activity that the manifest names.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        print(root);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * The host's part of a phone: shared storage mounted as the primary volume, the app's package
     * known by its uid, and all-files access allowed by the user. A primary volume has no fs uuid.
     */
    public static void setUpPhone(Application app) {
        File dir = ShadowEnvironment.addExternalDir("emulated/0");
        // ShadowEnvironment keeps its external-files base for all tests of the JVM: the storage starts empty.
        clear(dir);
        StorageVolume volume = new StorageVolumeBuilder("primary", dir, "Internal storage",
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsPrimary(true).setFsUuid(null).build();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(volume);
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** Runs what is queued on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (at most 15 s); listings, scans and jobs run on worker threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The file list on the activity's screen (tag "files"), or null. */
    public static FileListFragment files(FragmentActivity activity) {
        return (FileListFragment) activity.getSupportFragmentManager().findFragmentByTag("files");
    }

    /** The names of the file list's entries, in its order; none while no list is shown. */
    public static List<String> names(FragmentActivity activity) {
        List<String> names = new ArrayList<>();
        FileListFragment files = files(activity);
        if (files != null && files.adapter != null) {
            for (Object item : files.adapter.items) names.add(((MediaEntry) item).getName());
        }
        return names;
    }

    /** The file list's entry of that name, or null. */
    public static MediaEntry entry(FragmentActivity activity, String name) {
        FileListFragment files = files(activity);
        if (files != null && files.adapter != null) {
            for (Object item : files.adapter.items) {
                if (((MediaEntry) item).getName().equals(name)) return (MediaEntry) item;
            }
        }
        return null;
    }

    /** Clicks the list's row at the adapter position, as the user does, with the list laid out on a 1080x1920 screen. */
    public static void clickRow(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /**
     * In the destination picker that an action opened: the volume is chosen (as its row does), Back goes up to its top, then the folders named
     * are opened by clicks on their rows in the picker's list, and the folder reached is confirmed.
     */
    public static void pickDestination(NexusUsbImporterActivity activity, IFileSystem target, String... folders)
            throws InterruptedException {
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("destDialog") != null);
        ButtonDialogFragment destDialog = (ButtonDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("destDialog");
        activity.onVolumeFragment(target, destDialog);
        await(() -> destDialog.getChildFragmentManager().findFragmentByTag("destFolder") != null);
        DestFolderFragment dest = (DestFolderFragment) destDialog.getChildFragmentManager().findFragmentByTag("destFolder");
        await(() -> dest.viewModel != null && dest.viewModel.getPending() != null);
        // The picker reopens the folder last chosen on that volume: Back goes up to the volume's top first.
        while (!dest.viewModel.getPending().equals(target.getRoot())) assertTrue(destDialog.handleBack());
        for (String name : folders) {
            ToIntFunction<String> row = folder -> dest.adapter.items.indexOf(dest.adapter.items.stream()
                    .filter(e -> ((MediaEntry) e).getName().equals(folder)).findFirst().orElse(null));
            await(() -> row.applyAsInt(name) >= 0);
            clickRow(dest.recyclerView, row.applyAsInt(name));
            await(() -> name.equals(dest.viewModel.getPending().getName()));
        }
        dest.register(DialogInterface.BUTTON_POSITIVE, destDialog);
    }

    /**
     * Waits (at most 5 s) until the app's shared task threads are idle, running their main-thread callbacks, so
     * that no decode of this test ends in the next one (its callback would run there on a stale holder).
     */
    public static void finishTasks() throws InterruptedException {
        app.ui.TaskExecutor tasks = app.ui.TaskExecutor.getInstance();
        for (int i = 0; i < 500 && tasks.mainExecutor.getActiveCount() + tasks.mainExecutor.getQueue().size()
                + tasks.slowExecutor.getActiveCount() + tasks.slowExecutor.getQueue().size() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clear(File dir) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) clear(file);
            file.delete();
        }
    }
}
