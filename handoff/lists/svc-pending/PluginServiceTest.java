package tcplugin;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import androidx.test.core.app.ApplicationProvider;

import com.android.tcplugins.FileSystem.PluginService;
import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;
import com.lorsalor.fs.IFileSystem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
    IBinder binder;
    IFileSystem fs;
    String vol;

    @Before
    public void bind() throws Exception {
        NexusUsbImporterApplication app = ApplicationProvider.getApplicationContext();
        fs = SvcFixture.mountFat32(app, tmp.newFolder());
        vol = SvcFixture.volumePath(app);
        Intent intent = new Intent(TOKEN);
        binder = Robolectric.buildService(PluginService.class, intent).create().get().onBind(intent);
    }

    Parcel call(int code, Parcel data) throws Exception {
        Parcel reply = Parcel.obtain();
        binder.transact(code, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    Parcel request(String... strings) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(TOKEN);
        for (String s : strings) data.writeString(s);
        return data;
    }

    @Test
    public void listsTheVolumeRoot() throws Exception {
        ArrayList<FileEntry> list = call(2, request(vol)).createTypedArrayList(FileEntry.CREATOR);
        assertEquals("HELLO.TXT", list.get(0).name);
        assertEquals(5, list.get(0).size);
    }

    @Test
    public void getsAFile() throws Exception {
        File local = new File(tmp.getRoot(), "got.txt");
        Parcel data = request(vol + "/HELLO.TXT");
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
        data.writeInt(0);
        assertEquals(0, call(7, data).readInt());
        assertEquals(6, fs.getRoot().getChild("PUT.TXT").getLength());
    }

    @Test
    public void makesAndDeletesAFolder() throws Exception {
        assertEquals(1, call(5, request(vol + "/NEWDIR")).readInt());
        assertTrue(fs.getRoot().getChild("NEWDIR").isDirectory());
        assertEquals(1, call(4, request(vol + "/NEWDIR")).readInt());
        assertFalse(fs.getRoot().getChild("NEWDIR").exists());
    }

    @Test
    public void renamesAFile() throws Exception {
        Parcel data = request(vol + "/HELLO.TXT", vol + "/BYE.TXT");
        data.writeInt(0);
        data.writeInt(0);
        data.writeLong(0);
        data.writeLong(0);
        assertEquals(0, call(8, data).readInt());
        FileNode root = fs.getRoot();
        assertTrue(root.getChild("BYE.TXT").exists());
        assertFalse(root.getChild("HELLO.TXT").exists());
    }
}
