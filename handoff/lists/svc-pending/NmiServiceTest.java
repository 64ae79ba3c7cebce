package tcplugin;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import androidx.test.core.app.ApplicationProvider;

import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;
import com.lorsalor.ixridor.NmiService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class NmiServiceTest {
    static final String TOKEN = "com.lorsalor.ixridor.IIxriDor";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A folder of 1900 long names needs three replies of at most 900 KB. */
    @Test
    public void pagesThroughALargeFolder() throws Exception {
        File big = tmp.newFolder("BIG");
        String pad = new String(new char[230]).replace('\0', 'x');
        for (int i = 0; i < 1900; i++) new File(big, String.format("%04d", i) + pad).createNewFile();
        NexusUsbImporterApplication app = ApplicationProvider.getApplicationContext();
        SvcFixture.mountFat32(app, tmp.newFolder(), big);
        Intent intent = new Intent(TOKEN);
        IBinder binder = Robolectric.buildService(NmiService.class, intent).create().get().onBind(intent);
        String dir = SvcFixture.volumePath(app) + "/BIG";
        HashSet<String> names = new HashSet<>();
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
                reply.readLong();
                reply.readLong();
                reply.readByte();
            }
            remaining = reply.readInt();
            received += count;
            pages++;
        } while (remaining > 0);
        assertTrue(pages > 1);
        assertEquals(1900, names.size());
    }
}
