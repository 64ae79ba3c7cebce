/*
 * Drives the application's service bound for the TOKEN action through raw Binder transactions,
 * with a FAT32 image from SvcFixture mounted in slot 0 and reached by its volume path. Each
 * request begins with the interface token and then the arguments of its code. call() sends the
 * request, rewinds the reply and rethrows any exception the service wrote, so callers read only
 * results. The tests cover paged listing, open/read/close, folder creation, a pattern search
 * reported to a listener, mount events sent to a registered listener, and a live-file URL served
 * over HTTP.
 */
package tcplugin;

import static org.junit.Assert.*;

import android.os.IBinder;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class NmiServiceTest {
    static final String TOKEN = "com.lorsalor.ixridor.IIxriDor";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A folder of 4300 names of 100 characters does not fit into one reply of at most 900 KB. */
    @Test
    public void pagesThroughALargeFolder() throws Exception {
        File big = tmp.newFolder("BIG");
        // A 4-digit number plus 96 x's gives 100-character names. At two bytes per UTF-16
        // character, 4300 names alone take 860000 bytes, and each entry's two longs and a byte
        // push the total past 900 KB.
        String pad = new String(new char[96]).replace('\0', 'x');
        for (int i = 0; i < 4300; i++) new File(big, String.format("%04d", i) + pad).createNewFile();
        NexusUsbImporterApplication app = (NexusUsbImporterApplication) RuntimeEnvironment.getApplication();
        SvcFixture.mountFat32(app, tmp.newFolder(), big);
        IBinder binder = SvcFixture.bind(app, TOKEN);
        String dir = SvcFixture.volumePath(app) + "/BIG";
        HashSet<String> names = new HashSet<>();
        // received is the offset sent with each request, so each page continues after the names
        // already read. remaining is what the service says is still to come, and the loop ends
        // when it reaches 0.
        int pages = 0, remaining, received = 0;
        do {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(TOKEN);
            data.writeString(dir);
            data.writeInt(received);
            Parcel reply = Parcel.obtain();
            binder.transact(4, data, reply, 0);
            reply.setDataPosition(0);
            reply.readException();
            int count = reply.readInt();
            for (int i = 0; i < count; i++) {
                names.add(reply.readString());
                // Each entry is a name, two longs and a byte; the other three fields are read only
                // to move past them.
                reply.readLong();
                reply.readLong();
                reply.readByte();
            }
            remaining = reply.readInt();
            received += count;
            pages++;
        } while (remaining > 0);
        // More than one page shows the listing was split, and 4300 distinct names show that every
        // name arrived across the pages.
        assertTrue(pages > 1);
        assertEquals(4300, names.size());
    }

    /** A client opens, reads and closes a file (codes 5, 6, 7) and makes a folder (code 11). */
    @Test
    public void readsAFileAndMakesAFolder() throws Exception {
        NexusUsbImporterApplication app = (NexusUsbImporterApplication) RuntimeEnvironment.getApplication();
        com.lorsalor.fs.IFileSystem fs = SvcFixture.mountFat32(app, tmp.newFolder());
        IBinder binder = SvcFixture.bind(app, TOKEN);
        String file = SvcFixture.volumePath(app) + "/HELLO.TXT";
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(TOKEN);
        data.writeString(file);
        // 'r' opens the file for reading; the same path then names the open file for codes 6 and
        // 7.
        data.writeByte((byte) 'r');
        call(binder, 5, data);
        data = Parcel.obtain();
        data.writeInterfaceToken(TOKEN);
        data.writeString(file);
        // Offset 1 with at most 100 bytes: "hello" has only 4 bytes left from there, "ello", so
        // the reply's count is 4, not 100.
        data.writeLong(1);
        data.writeInt(100);
        Parcel reply = call(binder, 6, data);
        assertEquals(4, reply.readInt());
        assertEquals("ello", new String(reply.createByteArray(), "UTF-8"));
        data = Parcel.obtain();
        data.writeInterfaceToken(TOKEN);
        data.writeString(file);
        call(binder, 7, data);
        data = Parcel.obtain();
        data.writeInterfaceToken(TOKEN);
        data.writeString(SvcFixture.volumePath(app) + "/NEWDIR");
        call(binder, 11, data);
        // The new folder is checked through the IFileSystem that mountFat32 returned, not through
        // the service.
        assertTrue(fs.getRoot().getChild("NEWDIR").isDirectory());
    }

    /** A fetch (code 9) walks the folders and sends each folder's matches, then a null path, to the listener. */
    @Test
    public void fetchSendsTheMatchesOfEachFolder() throws Exception {
        File sub = tmp.newFolder("SUB");
        new File(sub, "NOTE.TXT").createNewFile();
        new File(sub, "SKIP.BIN").createNewFile();
        NexusUsbImporterApplication app = (NexusUsbImporterApplication) RuntimeEnvironment.getApplication();
        SvcFixture.mountFat32(app, tmp.newFolder(), sub);
        IBinder binder = SvcFixture.bind(app, TOKEN);
        final java.util.List<String> found = new java.util.ArrayList<>();
        android.os.Binder listener = new android.os.Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The listener checks its own interface token, then reads a folder path and that
                // folder's matching entries; a null path marks the end and is logged as END.
                data.enforceInterface("com.lorsalor.ixridor.INmiSearchListener");
                String path = data.readString();
                int count = data.readInt();
                for (int i = 0; i < count; i++) {
                    found.add(data.readString());
                    data.readLong();
                    data.readLong();
                    data.readByte();
                }
                if (path == null) found.add("END");
                return true;
            }
        };
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(TOKEN);
        data.writeString(SvcFixture.volumePath(app));
        // The pattern is a regular expression over names, so only HELLO.TXT at the root and
        // SUB/NOTE.TXT match; SKIP.BIN does not.
        data.writeString(".*\\.TXT");
        data.writeInt(2 | 1 << 5);
        data.writeStrongBinder(listener);
        call(binder, 9, data);
        // The root's match comes before SUB's, and the end marker comes last, after every folder
        // has been reported.
        assertEquals(java.util.Arrays.asList("HELLO.TXT", "NOTE.TXT", "END"), found);
    }

    /** A registered search listener (code 10) hears of the mounted volume (2) and of the unmount (3). */
    @Test
    public void searchListenerHearsMountsAndUnmounts() throws Exception {
        NexusUsbImporterApplication app = (NexusUsbImporterApplication) RuntimeEnvironment.getApplication();
        SvcFixture.mountFat32(app, tmp.newFolder());
        IBinder binder = SvcFixture.bind(app, TOKEN);
        final java.util.List<Integer> heard = new java.util.ArrayList<>();
        android.os.Binder listener = new android.os.Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.lorsalor.ixridor.INmiSearchListener");
                // Only the transaction code is kept: 2 for the volume already mounted when the
                // listener registers, 3 for the unmount.
                heard.add(code);
                return true;
            }
        };
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(TOKEN);
        data.writeStrongBinder(listener);
        data.writeByte((byte) 1);
        call(binder, 10, data);
        // Clearing slot 0 of the FileSystemManager unmounts the volume. The list is checked right
        // after with no looper idle, so code 3 must arrive during this call.
        app.getFileSystemManager().setFileSystem(null, 0);
        assertEquals(java.util.Arrays.asList(2, 3), heard);
    }

    /** A live file (code 8) is a URL of the application's server that serves the file's bytes. */
    @Test
    public void liveFileIsServedOverHttp() throws Exception {
        NexusUsbImporterApplication app = (NexusUsbImporterApplication) RuntimeEnvironment.getApplication();
        IBinder binder = SvcFixture.bind(app, TOKEN);
        // The application binds its server service as well.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            SvcFixture.mountFat32(app, tmp.newFolder());
            // Binder calls come on a binder thread; the server's start needs the main thread.
            final Parcel[] reply = new Parcel[1];
            Thread client = new Thread(() -> {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(TOKEN);
                data.writeString(SvcFixture.volumePath(app) + "/HELLO.TXT");
                try {
                    reply[0] = call(binder, 8, data);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            client.start();
            while (client.isAlive()) {
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // The reply's one result is the URL string; the body it serves must be the file's five
            // bytes.
            java.net.URL url = new java.net.URL(reply[0].readString());
            try (java.io.InputStream in = url.openStream()) {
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

    /**
     * Sets the reply's position back to 0 before reading, and readException throws if the service
     * wrote an exception instead of a result.
     */
    static Parcel call(IBinder binder, int code, Parcel data) throws Exception {
        Parcel reply = Parcel.obtain();
        binder.transact(code, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }
}
