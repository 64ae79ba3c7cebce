/*
 * Exercises the service bound for the IPluginFunctions action through raw Binder transactions,
 * against a FAT32 image holding HELLO.TXT = "hello". bind() runs before each test: it mounts a
 * fresh image in slot 0 and keeps its IFileSystem, volume path and binder in the fields. request()
 * starts a Parcel with the token and string arguments, and call() sends it, rewinds the reply and
 * rethrows any exception the service wrote. The tests list, get and put files, make and delete
 * folders, rename with and without the replace flag, start the HTTP server, and show properties
 * through a dialog callback.
 */
package tcplugin;

import static org.junit.Assert.*;

import android.os.IBinder;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;
import com.lorsalor.fs.IFileSystem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import plugin.filesystem.binder.FileEntry;
import storage.file.FileNode;

@RunWith(RobolectricTestRunner.class)
public class PluginServiceTest {
    static final String TOKEN = "com.android.tcplugins.FileSystem.IPluginFunctions";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set anew by bind() before each test, so each test works on its own freshly mounted image.
     */
    IBinder binder;
    IFileSystem fs;
    String vol;

    @Before
    public void bind() throws Exception {
        NexusUsbImporterApplication app = (NexusUsbImporterApplication) RuntimeEnvironment.getApplication();
        fs = SvcFixture.mountFat32(app, tmp.newFolder());
        vol = SvcFixture.volumePath(app);
        binder = SvcFixture.bind(app, TOKEN);
    }

    Parcel call(int code, Parcel data) throws Exception {
        Parcel reply = Parcel.obtain();
        binder.transact(code, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    /**
     * Strings follow the token in argument order; callers append any ints, longs or arrays a code
     * needs after them.
     */
    Parcel request(String... strings) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(TOKEN);
        for (String s : strings) data.writeString(s);
        return data;
    }

    @Test
    public void listsTheVolumeRoot() throws Exception {
        // The reply is a typed list of FileEntry. HELLO.TXT, the image's only file, comes first
        // with size 5.
        ArrayList<FileEntry> list = call(2, request(vol)).createTypedArrayList(FileEntry.CREATOR);
        assertEquals("HELLO.TXT", list.get(0).name);
        assertEquals(5, list.get(0).size);
    }

    @Test
    public void getsAFile() throws Exception {
        File local = new File(tmp.getRoot(), "got.txt");
        Parcel data = request(vol + "/HELLO.TXT");
        // The local target goes as a one-element path array, followed by an int and two longs, all
        // zero here; a result of 0 means the copy succeeded.
        data.writeStringArray(new String[]{local.getPath()});
        data.writeInt(0);
        data.writeLong(0);
        data.writeLong(0);
        assertEquals(0, call(6, data).readInt());
        assertEquals("hello", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
    }

    @Test
    public void putsAFile() throws Exception {
        File local = tmp.newFile("put.txt");
        Files.write(local.toPath(), "put me".getBytes("UTF-8"));
        Parcel data = request(local.getPath(), vol + "/PUT.TXT");
        // Flags 0 means no replace. PUT.TXT does not exist yet, so the put gives 0 and a 6-byte
        // file.
        data.writeInt(0);
        assertEquals(0, call(7, data).readInt());
        assertEquals(6, fs.getRoot().getChild("PUT.TXT").getLength());
    }

    @Test
    public void makesAndDeletesAFolder() throws Exception {
        // The folder codes answer 1 on success, unlike get, put and rename, which answer 0.
        assertEquals(1, call(5, request(vol + "/NEWDIR")).readInt());
        assertTrue(fs.getRoot().getChild("NEWDIR").isDirectory());
        assertEquals(1, call(4, request(vol + "/NEWDIR")).readInt());
        // getChild still gives a node for a missing name, and its exists() then reports false.
        assertFalse(fs.getRoot().getChild("NEWDIR").exists());
    }

    @Test
    public void renamesAFile() throws Exception {
        Parcel data = request(vol + "/HELLO.TXT", vol + "/BYE.TXT");
        // After the two paths come two ints and two longs; the second int is the replace flag, 0
        // here.
        data.writeInt(0);
        data.writeInt(0);
        data.writeLong(0);
        data.writeLong(0);
        assertEquals(0, call(8, data).readInt());
        FileNode root = fs.getRoot();
        assertTrue(root.getChild("BYE.TXT").exists());
        assertFalse(root.getChild("HELLO.TXT").exists());
    }

    /** A rename that changes only the case, sent with the replace flag, renames the file and keeps it. */
    @Test
    public void renameOfTheCaseAloneKeepsTheFile() throws Exception {
        // Only the case differs, so on FAT both spellings name the same entry. With the second int
        // set to 1, the rename must not treat that entry as a target to delete.
        Parcel data = request(vol + "/HELLO.TXT", vol + "/Hello.txt");
        data.writeInt(0);
        data.writeInt(1);
        data.writeLong(0);
        data.writeLong(0);
        assertEquals(0, call(8, data).readInt());
        // The root then lists only the new spelling, and the length of 5 shows the content
        // survived.
        assertEquals(java.util.Arrays.asList("Hello.txt"), fat.FsFixture.names(fs.getRoot()));
        assertEquals(5, fs.getRoot().getChild("Hello.txt").getLength());
    }

    /** Without the replace flag (2) neither a put nor a rename overwrites an existing file: result 1. With it, the rename does. */
    @Test
    public void existingNamesAreReplacedOnlyWhenAsked() throws Exception {
        File local = tmp.newFile("put.txt");
        Files.write(local.toPath(), "put me".getBytes("UTF-8"));
        Parcel data = request(local.getPath(), vol + "/HELLO.TXT");
        data.writeInt(0);
        // HELLO.TXT exists and the flags are 0, so the put is refused with result 1.
        assertEquals(1, call(7, data).readInt());
        data = request(local.getPath(), vol + "/OTHER.TXT");
        data.writeInt(0);
        // OTHER.TXT is new, so the same put succeeds.
        assertEquals(0, call(7, data).readInt());
        data = request(vol + "/OTHER.TXT", vol + "/HELLO.TXT");
        data.writeInt(0);
        data.writeInt(0);
        data.writeLong(0);
        data.writeLong(0);
        // Renaming onto HELLO.TXT without the replace flag fails with 1, and HELLO.TXT keeps its 5
        // bytes.
        assertEquals(1, call(8, data).readInt());
        assertEquals(5, fs.getRoot().getChild("HELLO.TXT").getLength());
        data = request(vol + "/OTHER.TXT", vol + "/HELLO.TXT");
        data.writeInt(0);
        data.writeInt(1);
        data.writeLong(0);
        data.writeLong(0);
        // With the second int set to 1 the rename replaces the target: only HELLO.TXT remains, now
        // holding OTHER.TXT's 6 bytes.
        assertEquals(0, call(8, data).readInt());
        assertEquals(java.util.Arrays.asList("HELLO.TXT"), fat.FsFixture.names(fs.getRoot()));
        assertEquals(6, fs.getRoot().getChild("HELLO.TXT").getLength());
    }

    /** "startserver" starts the application's server; its "/tc" + the file's path serves the file. */
    @Test
    public void startServerServesTheFile() throws Exception {
        NexusUsbImporterApplication app = (NexusUsbImporterApplication) RuntimeEnvironment.getApplication();
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            // Binder calls come on a binder thread; the server's start needs the main thread.
            final Parcel[] reply = new Parcel[1];
            Thread client = new Thread(() -> {
                Parcel data = request();
                // Code 9 takes a path array and a command string.
                data.writeStringArray(new String[]{vol + "/HELLO.TXT"});
                data.writeString("startserver");
                try {
                    reply[0] = call(9, data);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            client.start();
            while (client.isAlive()) {
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // Result 0 is followed by a string array whose first element is the server's base; the
            // file's own path is appended to it.
            assertEquals(0, reply[0].readInt());
            String url = reply[0].createStringArray()[0] + fs.getRoot().getChild("HELLO.TXT").getPath();
            try (java.io.InputStream in = new java.net.URL(url).openStream()) {
                assertEquals("hello", new String(in.readAllBytes(), "UTF-8"));
            }
        } finally {
            // Stopping the server and idling the main looper before the property is cleared keeps
            // the server from running on into later tests.
            app.stopServer();
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    /** "properties" on a file shows its details through the client's dialog callback (code 13, then 9). */
    @Test
    public void propertiesReachTheClientsDialogCallback() throws Exception {
        final String[] shown = new String[2];
        // The callback skips an int, keeps the title and text it is given, and answers with no
        // exception and a null string.
        android.os.Binder dialogs = new android.os.Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.android.tcplugins.FileSystem.IRemoteDialogCallback");
                data.readInt();
                shown[0] = data.readString();
                shown[1] = data.readString();
                reply.writeNoException();
                reply.writeString(null);
                return true;
            }
        };
        Parcel data = request();
        // Code 13 takes two binders: null first, then the dialog callback that the "properties"
        // command of code 9 later calls.
        data.writeStrongBinder(null);
        data.writeStrongBinder(dialogs);
        call(13, data);
        data = request();
        data.writeStringArray(new String[]{vol + "/HELLO.TXT"});
        data.writeString("properties");
        call(9, data);
        assertEquals("HELLO.TXT", shown[0]);
        // The details text must mention the file's size, 5.
        assertTrue(shown[1], shown[1].contains("5"));
    }
}
