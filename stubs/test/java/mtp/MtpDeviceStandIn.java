/*
 * Answers MTP commands for tests over ShadowBulkConnection, with one storage backed by the root
 * folder. An OUT transfer of at least 12 bytes is a command container, which execute answers at
 * once, except for the two operations that first gather a data phase into data. execute then
 * queues any data container and the response container on in, and IN transfers drain that queue in
 * order. Files get handles in the order they are first seen, kept both ways in handles and
 * objects.
 */
package mtp;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import usb.standin.ShadowBulkConnection;

/**
 * Test stand-in for an MTP device (not the app's code): an interface of class 6/1/1 with bulk
 * IN/OUT and interrupt endpoints, attached through Robolectric's ShadowUsbManager. It answers,
 * over the bulk endpoints, the MTP operations that MtpDeviceConnection sends, with one storage
 * backed by a directory on disk: OpenSession, GetDeviceInfo, GetStorageIDs, GetStorageInfo,
 * GetObjectHandles, GetObjectInfo, GetObject, GetPartialObject, GetObjectPropValue (size),
 * DeleteObject, SendObjectInfo and SendObject.
 */
public final class MtpDeviceStandIn implements ShadowBulkConnection.Handler {
	static final int STORAGE_ID = 0x00010001, PACKET = 512;
	static final short[] OPERATIONS = {0x1001, 0x1002, 0x1004, 0x1005, 0x1007, 0x1008, 0x1009, 0x100B, 0x100C, 0x100D,
			0x101B, (short) 0x9803};
	final File root;
	final HashMap<Integer, File> objects = new HashMap<>();
	final HashMap<File, Integer> handles = new HashMap<>();
	final ArrayDeque<byte[]> in = new ArrayDeque<>();
	int nextHandle = 1, inOffset;
	ByteBuffer command;
	ByteArrayOutputStream data;
	long dataLength;
	File pending;

	public MtpDeviceStandIn(File root) {
		this.root = root;
	}

	public UsbDevice attach(Context context) {
		return ShadowBulkConnection.attach(context, 7, ShadowBulkConnection.newInterface(0, 6, 1, 1,
				new UsbEndpoint(0x81, 2, PACKET, 0), new UsbEndpoint(0x02, 2, PACKET, 0), new UsbEndpoint(0x83, 3, 8, 6)), this);
	}

	@Override
	public int bulkTransfer(int address, byte[] buffer, int offset, int length) {
		if ((address & 0x80) != 0) {
			return readIn(buffer, offset, length);
		}
		if (data != null) {
			// data phase: ends at the declared length, or with a short packet when it is open
			data.write(buffer, offset, length);
			if (dataLength == 0 && data.size() >= 4) {
				dataLength = ByteBuffer.wrap(data.toByteArray(), 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
			}
			if (dataLength == 0xFFFFFFFFL ? length % PACKET != 0 || length == 0 : data.size() >= dataLength) {
				ByteBuffer payload = ByteBuffer.wrap(data.toByteArray(), 12, data.size() - 12).slice().order(ByteOrder.LITTLE_ENDIAN);
				data = null;
				execute(payload);
			}
		} else if (length >= 12) {
			command = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).put(buffer, offset, length);
			short op = command.getShort(6);
			dataLength = 0;
			if (op == 0x100C || op == 0x100D) {
				data = new ByteArrayOutputStream();
			} else {
				execute(null);
			}
		}
		return length;
	}

	/** IN transfers end at the end of a container, which a zero-length packet ends when it is a whole number of packets. */
	int readIn(byte[] buffer, int offset, int length) {
		byte[] head = in.peek();
		if (head == null) {
			return -1;
		}
		int n = Math.min(length, head.length - inOffset);
		System.arraycopy(head, inOffset, buffer, offset, n);
		inOffset += n;
		if (inOffset == head.length) {
			in.poll();
			inOffset = 0;
			if (n < length && in.peek() != null && in.peek().length == 0) {
				in.poll();
			}
		}
		return n;
	}

	int param(int i) {
		return command.getInt(8 + 4 * i);
	}

	void execute(ByteBuffer payload) {
		short op = command.getShort(6);
		int txn = command.getInt(8);
		int[] result = {};
		short code = 0x2001;
		try {
			switch (op) {
				case 0x1002:
					break;
				case 0x1001: {
					ByteBuffer b = dataset();
					b.putShort((short) 100).putInt(6).putShort((short) 100);
					putString(b, "microsoft.com: 1.0");
					b.putShort((short) 0).putInt(OPERATIONS.length);
					for (short o : OPERATIONS) {
						b.putShort(o);
					}
					b.putInt(0).putInt(0).putInt(0).putInt(0);
					putString(b, "Stand-in");
					putString(b, "MTP stand-in");
					putString(b, "1.0");
					putString(b, "0001");
					sendData(op, txn, b);
					break;
				}
				case 0x1004:
					sendData(op, txn, dataset().putInt(1).putInt(STORAGE_ID));
					break;
				case 0x1005: {
					ByteBuffer b = dataset().putShort((short) 3).putShort((short) 2).putShort((short) 0)
							.putLong(root.getTotalSpace()).putLong(root.getUsableSpace()).putInt(-1);
					putString(b, "Internal storage");
					putString(b, root.getName());
					sendData(op, txn, b);
					break;
				}
				case 0x1007: {
					File[] files = dir(param(3)).listFiles();
					Arrays.sort(files);
					ByteBuffer b = dataset().putInt(files.length);
					for (File f : files) {
						b.putInt(handle(f));
					}
					sendData(op, txn, b);
					break;
				}
				case 0x1008:
					sendData(op, txn, objectInfo(file(param(1))));
					break;
				case 0x1009: {
					byte[] all = Files.readAllBytes(file(param(1)).toPath());
					sendData(op, txn, ByteBuffer.wrap(all).position(all.length));
					break;
				}
				case 0x101B: {
					byte[] all = Files.readAllBytes(file(param(1)).toPath());
					int from = Math.min(param(2), all.length), count = Math.min(param(3), all.length - from);
					sendData(op, txn, ByteBuffer.allocate(count).put(all, from, count));
					result = new int[]{count};
					break;
				}
				case (short) 0x9803:
					sendData(op, txn, dataset().putLong(file(param(1)).length()));
					break;
				case 0x100B:
					delete(file(param(1)));
					break;
				case 0x100C: {
					File parent = dir(param(2));
					ObjectInfo info = new ObjectInfo(payload);
					pending = new File(parent, info.name);
					if (info.format == 0x3001 ? !pending.mkdir() : !pending.createNewFile()) {
						throw new IOException("exists: " + pending);
					}
					result = new int[]{STORAGE_ID, parent.equals(root) ? 0 : handle(parent), handle(pending)};
					break;
				}
				case 0x100D: {
					byte[] bytes = new byte[payload.remaining()];
					payload.get(bytes);
					Files.write(pending.toPath(), bytes);
					pending = null;
					break;
				}
				default:
					code = 0x2005;
			}
		} catch (IOException | RuntimeException e) {
			code = 0x2002;
		}
		dataLength = 0;
		ByteBuffer response = ByteBuffer.allocate(12 + 4 * result.length).order(ByteOrder.LITTLE_ENDIAN);
		response.putInt(response.capacity()).putShort((short) 3).putShort(code).putInt(txn);
		for (int r : result) {
			response.putInt(r);
		}
		in.add(response.array());
	}

	static ByteBuffer dataset() {
		return ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** A data container of the bytes before the position, and a zero-length packet if it fills whole packets. */
	void sendData(short op, int txn, ByteBuffer b) {
		byte[] container = new byte[12 + b.position()];
		ByteBuffer c = ByteBuffer.wrap(container).order(ByteOrder.LITTLE_ENDIAN);
		c.putInt(container.length).putShort((short) 2).putShort(op).putInt(txn);
		b.flip();
		c.put(b);
		in.add(container);
		if (container.length % PACKET == 0) {
			in.add(new byte[0]);
		}
	}

	static void putString(ByteBuffer b, String s) {
		if (s.isEmpty()) {
			b.put((byte) 0);
			return;
		}
		b.put((byte) (s.length() + 1));
		for (char ch : s.toCharArray()) {
			b.putChar(ch);
		}
		b.putChar((char) 0);
	}

	int handle(File f) {
		Integer h = handles.get(f);
		if (h == null) {
			h = nextHandle++;
			handles.put(f, h);
			objects.put(h, f);
		}
		return h;
	}

	File file(int handle) throws IOException {
		File f = objects.get(handle);
		if (f == null || !f.exists()) {
			throw new IOException("no object " + handle);
		}
		return f;
	}

	/**
	 * Handle 0 and 0xFFFFFFFF both give root here, so a listing with parent 0 returns only the
	 * root's own entries. In MTP, a parent of 0 in a handle listing asks for every object of the
	 * storage at any depth.
	 */
	File dir(int handle) throws IOException {
		return handle == 0 || handle == 0xFFFFFFFF ? root : file(handle);
	}

	ByteBuffer objectInfo(File f) {
		File parent = f.getParentFile();
		ByteBuffer b = dataset().putInt(STORAGE_ID).putShort((short) (f.isDirectory() ? 0x3001 : 0x3000)).putShort((short) 0)
				.putInt((int) Math.min(f.length(), 0xFFFFFFFFL)).putShort((short) 0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0)
				.putInt(parent.equals(root) ? 0 : handle(parent)).putShort((short) (f.isDirectory() ? 1 : 0)).putInt(0).putInt(0);
		String date = new SimpleDateFormat("yyyyMMdd'T'HHmmss.S", Locale.US).format(new Date(f.lastModified()));
		putString(b, f.getName());
		putString(b, date);
		putString(b, date);
		putString(b, "");
		return b;
	}

	void delete(File f) throws IOException {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		Files.delete(f.toPath());
	}

	/** The fields of a sent ObjectInfo that the stand-in uses. */
	static final class ObjectInfo {
		final short format;
		final String name;

		ObjectInfo(ByteBuffer b) {
			format = b.getShort(4);
			b.position(52);
			int count = b.get() & 0xFF;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < count - 1; i++) {
				sb.append(b.getChar());
			}
			name = sb.toString();
		}
	}
}
