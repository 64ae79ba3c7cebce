package tcplugin;

import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;
import com.lorsalor.fs.IFileSystem;

import java.io.File;
import java.io.IOException;

/**
 * Test fixture: a FAT32 image (mkfs.vfat, mtools) with HELLO.TXT = "hello" and the given extra
 * files, mounted in slot 0 of the application's FileSystemManager.
 */
public final class SvcFixture {
    public static IFileSystem mountFat32(NexusUsbImporterApplication app, File dir, File... extra) throws Exception {
        File image = new File(dir, "fat32.img");
        run("mkfs.vfat", "-F", "32", "-C", image.getPath(), "40960");
        File hello = new File(dir, "HELLO.TXT");
        java.nio.file.Files.write(hello.toPath(), "hello".getBytes("UTF-8"));
        run("mcopy", "-i", image.getPath(), hello.getPath(), "::/HELLO.TXT");
        for (File f : extra) {
            run("mcopy", "-s", "-i", image.getPath(), f.getPath(), "::/");
        }
        IFileSystem fs = mount(image);
        app.getFileSystemManager().setFileSystem(fs, 0);
        return fs;
    }

    static IFileSystem mount(File image) throws IOException {
        return fat.FsFixture.mount(image);
    }

    public static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + ": " + new String(out));
    }

    /**
     * Binds the app's service for the action as a client does (the manifest's intent filter picks it) and
     * returns its binder.
     */
    public static android.os.IBinder bind(android.content.Context context, String action) {
        final android.os.IBinder[] bound = new android.os.IBinder[1];
        System.setProperty("robolectric.bindRealServices", "true");
        context.bindService(new android.content.Intent(action).setPackage(context.getPackageName()),
                new android.content.ServiceConnection() {
                    @Override
                    public void onServiceConnected(android.content.ComponentName name, android.os.IBinder service) {
                        bound[0] = service;
                    }

                    @Override
                    public void onServiceDisconnected(android.content.ComponentName name) {
                    }
                }, android.content.Context.BIND_AUTO_CREATE);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        System.clearProperty("robolectric.bindRealServices");
        return bound[0];
    }

    /** "/<volume>" as the services name it (the virtual root's child). */
    public static String volumePath(NexusUsbImporterApplication app) {
        return "/" + app.getRootNode().getChildren()[0].getName();
    }
}
