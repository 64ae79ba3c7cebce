/*
 * Serves a remote file-browsing interface over Android Binder: onTransact maps each transaction
 * code to an action, resolves paths through the application, and replies with entries, file bytes,
 * a play URL or an exception. A directory listing too large for one reply is split, and the unsent
 * tail is kept in the single continuation field until the caller asks for it by path and offset.
 * Files are opened into the channels map keyed by path, so openFile must come before readFile, and
 * closeFile releases the channel. All search listeners share one ListenerNotifier that is
 * registered with the file system manager.
 */
package app.ixridor;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.u_2;
import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;

import app.log.FileWalkTask;

import common.Continuation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;

import binder.util.BinderUtils;

import app.media.metadata.MetaFileTypes;
import app.media.metadata.MediaEntry;

import storage.file.FileNode;

/**
 * Server / Stub Implementation of the Interface.
 */
public final class IxriDorBinder extends Binder {
    private static final String INTERFACE_TOKEN = "com.lorsalor.ixridor.IIxriDor";
    public final NexusUsbImporterApplication application;
    /**
     * Open channels keyed by the path string the caller sent. Access is synchronized on the map
     * because binder transactions can run on several threads at once.
     */
    public final HashMap<String, FileChannel> channels = new HashMap<String, FileChannel>();
    /**
     * The one pending directory listing. A new truncated listing replaces it, and any listing sent
     * in full clears it, whatever its path.
     */
    public Continuation continuation;
    /**
     * Created on the first listener registration and shared by later ones.
     */
    public ListenerNotifier listener;
    public static final int DEFAULT_OPTIONS = 0;

    public IxriDorBinder(final NexusUsbImporterApplication application) {
        this.application = application;
    }

    /**
     * Writes one entry as name, length, last-modified time and a flag byte, the order a reader on
     * the other side must follow. Bit 0 marks a directory and bit 1 read-only, so a read-only
     * directory gives flags 3.
     */
    public static void writeEntry(final FileNode e, final Parcel out) {
        out.writeString(e.getName());
        out.writeLong(e.getLength());
        out.writeLong(e.getLastModified());
        byte flags = 0;
        if (e.isDirectory()) {
            flags |= 1;
        }
        if (e.isReadOnly()) {
            flags |= 2;
        }
        out.writeByte(flags);
    }

    /**
     * Runs the FileWalkTask by calling run() on the calling thread, with the callback binder
     * wrapped into the task's last argument.
     */
    public final void startFetch(
            final String path,
            final String filePattern,
            final int fileType,
            final IBinder callback) throws FileNotFoundException {
        FileNode fileNode = this.application.resolvePath(path);
        if (fileNode == null) {
            throw new FileNotFoundException(path);
        }
        // Bit 1 (value 2) asks for a recursive walk, and bits 5, 4, 2 and 3 each add one filter
        // byte (8, 4, 1, 2). For example, fileType 0x22 gives a recursive walk filtered by byte 8.
        final boolean recurrsive = (fileType & 2) == 2;
        final ArrayList<Byte> extensionFilters = new ArrayList<Byte>(4);
        if ((fileType & (1 << 5)) == (1 << 5)) {
            extensionFilters.add((byte) 8);
        }
        if ((fileType & (1 << 4)) == (1 << 4)) {
            extensionFilters.add((byte) 4);
        }
        if ((fileType & (1 << 2)) == (1 << 2)) {
            extensionFilters.add((byte) 1);
        }
        if ((fileType & (1 << 3)) == (1 << 3)) {
            extensionFilters.add((byte) 2);
        }
        final FileWalkTask task = new FileWalkTask(new FileNode[] { fileNode }, filePattern, extensionFilters, recurrsive, new u_2(this, callback, 29));
        task.run();
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(INTERFACE_TOKEN);
                return true;
            case 2:
                BinderUtils.enforceInterface(data, INTERFACE_TOKEN);
                System.out.println("NmiServerBinder: " + data.readString());
                reply.writeNoException();
                return true;
            case 3: /* fetchFileSystemInfo */
                BinderUtils.enforceInterface(data, INTERFACE_TOKEN);
                reply.writeNoException();
                reply.writeInt(DEFAULT_OPTIONS);
                return true;
            case 4: /* readDirectory */ {
                BinderUtils.enforceInterface(data, INTERFACE_TOKEN);
                String directoryResolveUrl = data.readString();
                int continuationKey = data.readInt();
                FileNode[] entries;
                Continuation continuation = null;
                // Key 0 starts a fresh listing. Any other key must name the same path and equal
                // the offset held by the current continuation, or the request is rejected as out
                // of sync.
                if (continuationKey == 0) {
                    try {
                        FileNode dir = this.application.resolvePath(directoryResolveUrl);
                        if (dir == null) {
                            throw new FileNotFoundException(directoryResolveUrl);
                        }
                        entries = dir.getChildren();
                        continuation = null;
                    } catch (IOException e) {
                        reply.writeException(e);
                        return true;
                    }
                } else if (this.continuation != null && this.continuation.key.equals(directoryResolveUrl)) {
                    continuation = this.continuation;
                    if (continuationKey == continuation.offset) {
                        entries = (FileNode[]) continuation.items;
                    } else {
                        reply.writeException(
                                new IllegalArgumentException("Out of Sync Continuation Requested: " +
                                continuationKey + "!=" + this.continuation.offset));
                        return true;
                    }
                } else {
                    reply.writeException(
                            new IllegalArgumentException("Out of Sync Continuation Requested: " + directoryResolveUrl
                            + "!=" + (this.continuation == null ? null : this.continuation.key)));
                    return true;
                }

                // Reply layout: the count of entries sent, the entries themselves, then the number
                // still held back.
                reply.writeNoException();
                // Entries beyond this reply size are kept for a continuation request
                final int MAX_SIZE = 900 * 1024;
                final int sizeMark = reply.dataPosition();
                int i = 0;
                // Written as the full length first and patched below if the size limit stops the
                // loop early.
                reply.writeInt(entries.length);
                // The limit is checked before each entry, so a reply can pass 900 KiB by the size
                // of the last entry written.
                for (; i < entries.length && reply.dataPosition() < MAX_SIZE; ++i) {
                    writeEntry(entries[i], reply);
                }
                if (i == entries.length) {
                    this.continuation = null;
                } else {
                    final int exitMark = reply.dataPosition();
                    // Jumps back to overwrite the count with i, then returns to exitMark so the
                    // trailing remainder count lands after the entries.
                    reply.setDataPosition(sizeMark);
                    reply.writeInt(i);
                    if (continuation == null) {
                        // A fresh listing passes the path, the listed array and the number sent to
                        // a new Continuation.
                        this.continuation = new Continuation(directoryResolveUrl, entries, i);
                    } else {
                        // A follow-up keeps only the unsent tail and advances offset by i, which
                        // is the key the caller must send next. For example, with offset 1000,
                        // 1500 items held and 1200 sent, the reply ends with 300 and offset
                        // becomes 2200.
                        FileNode[] leftOvers = new FileNode[entries.length - i];
                        System.arraycopy(entries, i, leftOvers, 0, leftOvers.length);
                        continuation.offset += i;
                        continuation.items = leftOvers;
                    }
                    reply.setDataPosition(exitMark);
                }
                reply.writeInt(entries.length - i);
                return true;
            }
            case 5: /* openFile */
                BinderUtils.enforceInterface(data, INTERFACE_TOKEN);
                try {
                    String path = data.readString();
                    byte mode = data.readByte();
                    final FileNode fileNode = this.application.resolvePath(path);
                    if (fileNode == null) {
                        throw new FileNotFoundException(path);
                    }
                    final FileChannel channel;
                    // Only mode 'w' opens for writing; any other byte opens for reading.
                    if (mode == 'w') {
                        channel = fileNode.openWriteChannel();
                    } else {
                        channel = fileNode.openReadChannel();
                    }
                    final FileChannel previous;
                    synchronized (channels) {
                        previous = channels.put(path, channel);
                    }
                    // The channel previously stored under the same path is closed after the swap,
                    // so it does not stay open outside the map.
                    if (previous != null && previous != channel) {
                        previous.close();
                    }
                    reply.writeNoException();
                } catch (IOException e) {
                    // IOException is wrapped because Parcel.writeException carries only certain
                    // runtime exception types, IllegalArgumentException among them.
                    reply.writeException(new IllegalArgumentException(e));
                }
                return true;
            case 6: /* readFile */
                BinderUtils.enforceInterface(data, INTERFACE_TOKEN);
                try {
                    final String path = data.readString();
                    final long position = data.readLong();
                    final int length = data.readInt();
                    final FileChannel channel;
                    synchronized (channels) {
                        channel = channels.get(path);
                    }
                    if (channel == null) {
                        throw new IOException("FileChannel Not Open");
                    }
                    // The buffer is sized to the requested length. The positional read leaves the
                    // channel's own position unchanged and may fill less than the whole buffer.
                    final byte buffer[] = new byte[length];
                    final int totalRead = channel.read(ByteBuffer.wrap(buffer), position);
                    reply.writeNoException();
                    reply.writeInt(totalRead);
                    // A read at end of file gives -1 and a short read gives fewer bytes; only the
                    // bytes actually read follow the count.
                    if (totalRead > 0) {
                        reply.writeByteArray(buffer, 0, totalRead);
                    }
                } catch (IOException e) {
                    reply.writeException(new IllegalArgumentException(e));
                }
                return true;
            case 7: /* closeFile */
                BinderUtils.enforceInterface(data, INTERFACE_TOKEN);
                try {
                    final String path = data.readString();
                    final FileChannel remove;
                    synchronized (channels) {
                        remove = channels.remove(path);
                    }
                    // Closing a path that is not open still replies with success.
                    if (remove != null) {
                        remove.close();
                    }
                    reply.writeNoException();
                } catch (IOException e) {
                    reply.writeException(new IllegalArgumentException(e));
                }
                return true;
            case 8: /* openLiveFile */
                BinderUtils.enforceInterface(data, INTERFACE_TOKEN);
                try {
                    String url = data.readString();
                    final FileNode fileNode = application.resolvePath(url);
                    // Directories are rejected the same way as missing paths.
                    if (fileNode == null || fileNode.isDirectory()) {
                        throw new FileNotFoundException(url);
                    }
                    if (IxriDorSupport.isAvailable(application)) {
                        final String playURL;
                        // The media entry is stored in the registry under its key before the play
                        // URL is built from it.
                        final MediaEntry requestedEntry = MetaFileTypes.createFile(fileNode, application);
                        application.registry.put(requestedEntry.getKey(), requestedEntry);
                        playURL = application.buildPlayUrl(requestedEntry);
                        reply.writeNoException();
                        reply.writeString(playURL);
                    } else {
                        throw new IOException("Failed to Start Web Server");
                    }
                } catch (IOException e) {
                    reply.writeException(new IllegalArgumentException(e));
                }
                return true;
            case 9 : /* fetchFiles */
                BinderUtils.enforceInterface(data, INTERFACE_TOKEN);
                try {
                    // Arguments are read as path, pattern, type, callback, so the caller must
                    // write them in that order.
                    startFetch(
                        /* Path     */ data.readString(),
                        /* Pattern  */ data.readString(),
                        /* Type     */ data.readInt(),
                        /* Callback */ data.readStrongBinder()
                    );
                } catch (IOException e) {
                    reply.writeException(new IllegalArgumentException(e));
                }
                return true;
            case 10 /* registerSearchListener */ : {
                BinderUtils.enforceInterface(data, INTERFACE_TOKEN);
                IBinder notifyBinder = data.readStrongBinder();
                final boolean doNotify = data.readByte() == 1;
                // The notifier is added to the file system manager on every registration, and the
                // new binder joins its shared list.
                if (listener == null) {
                    listener = new ListenerNotifier(0);
                }
                application.getFileSystemManager().addListener(listener);
                ((ArrayList<IBinder>) listener.target).add(notifyBinder);
                // With doNotify set, the new listener gets an immediate transaction, but only when
                // real file systems are present.
                if (doNotify && application.hasRealFileSystems()) {
                    listener.notifyBinder(notifyBinder);
                }
                return true;
            }
            // Creates a directory at the resolved path.
            case 11 :
                BinderUtils.enforceInterface(data, INTERFACE_TOKEN);
                final String url = data.readString();
                try {
                    final FileNode newNode = application.resolvePath(url);
                    if (newNode == null) {
                        throw new FileNotFoundException(url);
                    }
                    newNode.mkdir();
                    reply.writeNoException();
                } catch (IOException e) {
                    reply.writeException(new IllegalArgumentException(e));
                }
                return true;
            default:
                // Codes not listed above fall back to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
