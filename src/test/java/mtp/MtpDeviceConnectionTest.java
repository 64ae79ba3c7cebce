/*
 * Checks an MTP device connection against a device that MtpDeviceStandIn builds over a temporary
 * folder, with USB transfers handled by the configured shadows. Before each test, openDevice fills
 * a phone folder with DCIM/photo.jpg (1012 bytes) and notes.txt (5 bytes), opens the connection
 * and keeps its one storage as fs and that storage's root. Each test then lists, reads, writes,
 * creates or deletes through the FileNode tree. It checks the result on the nodes and, where the
 * test writes or deletes, in the backing folder too, so the device's view and the folder must
 * agree.
 */
package mtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.lorsalor.usb.mtp.MtpDeviceConnection;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import storage.file.FileNode;
import usb.standin.ShadowBulkConnection;
import usb.standin.ShadowUsbFs;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowBulkConnection.class, ShadowUsbFs.class})
public class MtpDeviceConnectionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File dir;
	byte[] photo;
	MtpFileSystem fs;
	FileNode root;

	// Byte i is the low 8 bits of i*31+seed, so seed 7 gives 7, 38, 69, and so on; different seeds
	// keep the photo and the sent data apart for byte-by-byte compares.
	static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (i * 31 + seed);
		}
		return b;
	}

	// Each child becomes "name/" for a folder or "name:length" for a file, in getChildren order,
	// so one list compare checks names, kinds and sizes; notes.txt gives "notes.txt:5".
	static List<String> names(FileNode folder) {
		List<String> names = new ArrayList<>();
		for (FileNode f : folder.getChildren()) {
			names.add(f.getName() + (f.isDirectory() ? "/" : ":" + f.getLength()));
		}
		return names;
	}

	@Before
	public void openDevice() throws Exception {
		dir = tmp.newFolder("phone");
		new File(dir, "DCIM").mkdir();
		// 1012 bytes make a data container of two whole packets, ended by a zero-length packet
		photo = bytes(1012, 7);
		Files.write(new File(dir, "DCIM/photo.jpg").toPath(), photo);
		Files.write(new File(dir, "notes.txt").toPath(), "hello".getBytes());
		Context context = RuntimeEnvironment.getApplication();
		UsbDevice device = new MtpDeviceStandIn(dir).attach(context);
		MtpDeviceConnection connection = new MtpDeviceConnection(context, device, device.getInterface(0));
		// open must succeed before getObjects; the single storage asserted next is the one every
		// test works on.
		assertTrue(connection.open());
		Collection<?> storages = connection.getObjects(false);
		assertEquals(1, storages.size());
		fs = (MtpFileSystem) storages.iterator().next();
		root = fs.getRoot();
	}

	@Test
	public void listsStorageAndFolder() throws Exception {
		assertEquals("Internal storage", fs.getName());
		assertEquals(List.of("DCIM/", "notes.txt:5"), names(root));
		assertEquals(List.of("photo.jpg:1012"), names(root.getChild("DCIM")));
	}

	@Test
	public void readsFile() throws Exception {
		FileChannel channel = root.getChild("DCIM").getChild("photo.jpg").openReadChannel();
		ByteBuffer whole = ByteBuffer.allocate(4096);
		// The 4096-byte buffer is larger than the object, so one read returns all 1012 bytes.
		assertEquals(1012, channel.read(whole));
		assertArrayEquals(photo, Arrays.copyOf(whole.array(), 1012));
		// a part of the object
		ByteBuffer part = ByteBuffer.allocate(100);
		// A positional read of 100 bytes at 900 ends at 1000, inside the object, so it checks that
		// a range returns its own slice and not the start of the file.
		assertEquals(100, channel.read(part, 900));
		assertArrayEquals(Arrays.copyOfRange(photo, 900, 1000), part.array());
		channel.close();
	}

	@Test
	public void sendsFile() throws Exception {
		byte[] data = bytes(1300, 3);
		// sent.bin does not exist yet; getChild still gives an entry that the write then creates.
		MtpFileEntry entry = (MtpFileEntry) root.getChild("DCIM").getChild("sent.bin");
		// The total of 1300 is declared up front, and the two writes of 100 and 1200 bytes add up
		// to exactly that before close.
		WritableByteChannel channel = entry.openWritableChannel(data.length);
		channel.write(ByteBuffer.wrap(data, 0, 100));
		channel.write(ByteBuffer.wrap(data, 100, 1200));
		channel.close();
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "DCIM/sent.bin").toPath()));
		assertTrue(entry.exists());
		assertEquals(List.of("photo.jpg:1012", "sent.bin:1300"), names(root.getChild("DCIM")));
	}

	@Test
	public void writesThroughFileChannelOfOpenSize() throws Exception {
		byte[] data = bytes(1024, 5);
		// No length is given here, unlike sendsFile; the stored length of 1024 is checked after
		// close.
		FileChannel channel = root.getChild("whole.bin").openWriteChannel();
		channel.write(ByteBuffer.wrap(data));
		channel.close();
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "whole.bin").toPath()));
		assertEquals(1024, root.getChild("whole.bin").getLength());
	}

	@Test
	public void makesFolder() throws Exception {
		root.getChild("Music").mkdir();
		assertTrue(new File(dir, "Music").isDirectory());
		assertTrue(names(root).contains("Music/"));
	}

	@Test
	public void deletesFile() throws Exception {
		root.getChild("notes.txt").delete();
		assertFalse(new File(dir, "notes.txt").exists());
		assertEquals(List.of("DCIM/"), names(root));
	}

	@Test
	public void deviceErrorRaisesMtpException() throws Exception {
		// The node is taken while the file exists, then the backing file is removed underneath, so
		// only the device's delete can fail. fail() throws an AssertionError, which catch
		// (Exception) does not catch, so a delete that succeeds still fails the test.
		FileNode notes = root.getChild("notes.txt");
		new File(dir, "notes.txt").delete();
		try {
			notes.delete();
			fail();
		} catch (Exception e) {
			// General Error
			assertEquals(0x2002, ((MtpException) e).code);
		}
	}
}
