/*
 * Keeps up to two file systems in fixed slots, forwards mount and unmount changes to weakly held
 * listeners, and maps files to and from URIs. In those URIs the first path segment is the file
 * system's size in hex and the rest are names from the root. setFileSystem is where slots are
 * normally filled or cleared: it reuses an equal instance already held, subscribes to the new
 * system, notifies listeners, and then takes or releases a partial wake lock according to a
 * preference. mount clears the slot of a held system that calls back. Every lookup by device, id,
 * volume string or URI scans the same slot array.
 */
package com.lanmebex.nexususb;

import fat.Mountable;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import buffers.SectorDevice;

import com.google.android.gms.internal.measurement.u_2;
import com.lorsalor.fs.IFileSystem;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.storage.docs.StorageVolume2;

import storage.file.FileLookup;
import storage.file.FileNode;

import usb.transfer.CommandBlock;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Manages file system instances and notifies listeners on state changes */
public class FileSystemManager implements Mountable {

    /**
     * Handed to each file system stored through setFileSystem via setHandler.
     */
    public final u_2 config;
    /**
     * Two slots, so every index passed to getFileSystem or setFileSystem must be 0 or 1, or the
     * array access throws.
     */
    protected final IFileSystem[] mFileSystems = new IFileSystem[2];
    /**
     * Weak references let garbage-collected listeners drop out; findListenerReference prunes
     * cleared ones. Copy-on-write lets notifyListeners iterate while listeners add or remove
     * themselves.
     */
    public final CopyOnWriteArrayList<WeakReference<FileSystemListener>> listeners =
            new CopyOnWriteArrayList<>();
    public final Context context;
    /**
     * Created on first need and made non-reference-counted, so one release frees it.
     */
    public PowerManager.WakeLock wakeLock;

    public FileSystemManager(Context context) {
        this(context, new u_2(25, 0));
    }

    public FileSystemManager(Context context, u_2 config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Moves the listeners off the source manager, then replays each slot through setFileSystem.
     * Each non-null system therefore gains this manager as a listener, and listeners are notified
     * once per filled slot. Empty slots notify nothing, because old and new are both null.
     */
    public FileSystemManager(Context context, FileSystemManager source) {
        this(context, source.config);
        listeners.addAll(source.listeners);
        source.listeners.clear();
        for (int i = 0; i < source.mFileSystems.length; i++) {
            setFileSystem(source.mFileSystems[i], i);
        }
    }

    public static void appendFilePath(Uri.Builder b, FileNode file, IFileSystem fs) throws IOException {
        // A volume of 1,000,000,000 bytes gives the first segment "3b9aca00", since
        // Long.toHexString is lowercase. findFileSystemByVolume parses this value back.
        b.appendPath(Long.toHexString(fs.getSize()));
        final FileNode root = fs.getRoot();
        final Charset charset = FileLookup.CHARSET;
        // Walk up from the file to the root collecting the segment names
        ArrayList<String> list = new ArrayList<>();
        FileNode node = file;
        // Names are collected leaf-first and reversed once the root is reached. A file that is the
        // root itself adds no name segments. Running out of parents without meeting the root
        // leaves list null, which raises the IOException below.
        while (true) {
            if (root.equals(node)) {
                Collections.reverse(list);
                break;
            }
            list.add(node.getName());
            node = node.getParent();
            if (node == null) {
                list = null;
                break;
            }
        }
        if (list == null) throw new IOException("Child not on path: " + root.getPath() + " " + file.getPath());
        for (String s : list) {
            b.appendPath(s);
        }
    }

    public static Uri toUri(FileNode file) throws IOException {
        final IFileSystem fs = StorageVolume2.findFileSystem(file);
        if (fs == null) {
            throw new FileNotFoundException("Couldn't get file system: " + file.getPath());
        }
        // Only the content scheme is set here; no authority is added.
        Uri.Builder b = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT);
        appendFilePath(b, file, fs);
        return b.build();
    }

    public static String getUriString(FileNode file) throws IOException {
        final IFileSystem fs = StorageVolume2.findFileSystem(file);
        if (fs == null) {
            throw new FileNotFoundException("Couldn't get file system: " + file.getPath());
        }
        return buildUriString(file, fs);
    }

    public static String buildUriString(FileNode file, IFileSystem fs) throws IOException {
        Uri.Builder b = new Uri.Builder();
        appendFilePath(b, file, fs);
        return b.toString();
    }

    /**
     * The replaced system is detached only if no slot still holds it, for example when the same
     * instance sits in the other slot. Every live listener then receives the new system, which is
     * null on an unmount.
     */
    public void notifyListeners(int event, IFileSystem fs, IFileSystem old) {
        boolean held = false;
        for (IFileSystem slot : mFileSystems) held |= slot == old;
        if (old != null && !held) {
            // This manager stops listening to the replaced system before the listeners hear about
            // it.
            old.removeListener(this);
        }
        for (WeakReference<FileSystemListener> ref : listeners) {
            FileSystemListener listener = ref.get();
            if (listener != null) {
                listener.onFileSystemChanged(event, fs);
            }
        }
    }

    public final void addListener(FileSystemListener listener) {
        // Duplicates are judged by equals, and the lookup also prunes cleared references.
        final WeakReference<FileSystemListener> ref = findListenerReference(listener);
        if (ref == null) {
            listeners.add(new WeakReference(listener));
        }
    }

    public final WeakReference<FileSystemListener> findListenerReference(
            FileSystemListener listener) {
        for (Iterator<WeakReference<FileSystemListener>> iter = listeners.iterator(); iter.hasNext();) {
            final WeakReference<FileSystemListener> ref = iter.next();
            final FileSystemListener aListener = ref.get();
            if (aListener != null) {
                if (aListener.equals(listener)) {
                    return ref;
                }
            } else {
                iter.remove();
            }
        }
        return null;
    }

    /**
     * Returns a fresh list of the non-null slots in slot order, so changing it leaves the slots
     * unchanged.
     */
    public final ArrayList<IFileSystem> getFileSystems() {
        final ArrayList<IFileSystem> fileSystems = new ArrayList<>(mFileSystems.length);
        for (IFileSystem fs : mFileSystems) {
            if (fs != null) fileSystems.add(fs);
        }
        return fileSystems;
    }

    public IFileSystem getFileSystem(int num) {
        return mFileSystems[num];
    }

    /** True while a slot holds a mounted drive (not a local storage volume). */
    public final boolean canUnmount() {
        for (IFileSystem fs : mFileSystems) {
            if (fs != null && !(fs instanceof StorageVolume2)) return true;
        }
        return false;
    }

    /** The plug-in file systems bound by other apps (PluginService). */
    public final CopyOnWriteArrayList<Object> plugins = new CopyOnWriteArrayList<>();

    public final void addPlugin(Object plugin) {
        // addIfAbsent compares by equals, so adding the same plugin twice keeps one entry.
        plugins.addIfAbsent(plugin);
    }

    public final void removePlugin(Object plugin) {
        plugins.remove(plugin);
    }

    /**
     * Example: "/3b9aca00/DCIM/a.jpg" selects the system of that size, then walks root, DCIM and
     * a.jpg. A missing child or an unknown volume throws FileNotFoundException. Any other
     * IOException is rethrown as FileNotFoundException carrying its message.
     */
    public final FileNode resolveFile(String uri) throws FileNotFoundException {
        Uri u = Uri.parse(uri);
        List<String> segments = u.getPathSegments();
        IFileSystem fs;
        if (segments.isEmpty()) {
            throw new FileNotFoundException(u.toString());
        }
        String vol = segments.get(0);
        fs = findFileSystemByVolume(vol);
        if (fs == null) {
            throw new FileNotFoundException("Volume Not Found: " + vol);
        }
        try {
            FileNode file = fs.getRoot();
            for (int i = 1; i < segments.size(); i++) {
                file = file.getChild(segments.get(i));
                if (!file.exists()) {
                    throw new FileNotFoundException(u.toString());
                }
            }
            return file;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    public final IFileSystem getFileSystemForUri(String uri) {
        Uri u = Uri.parse(uri);
        List<String> segments = u.getPathSegments();
        // A URI with no path segments, or a first segment that is not hex, yields null.
        return findFileSystemByVolume(segments.isEmpty() ? null : segments.get(0));
    }

    /**
     * Checks all file systems for one whose handle matches the device.
     *
     * @param dev Device that potentially matches.
     * @return File System that matches the device. Null if no match.
     */
    public final IFileSystem findFileSystemByDevice(CommandBlock dev) {
        IFileSystem fileSystem;
        for (int i = 0; i < mFileSystems.length; i++) {
            fileSystem = mFileSystems[i];
            if (fileSystem != null) {
                if (dev.equals(fileSystem.getHandle())) {
                    return fileSystem;
                }
            }
        }
        return null;
    }

    /**
     * The id is the file system's size, the same value encoded in URIs, so two volumes of equal
     * size resolve to the lower slot.
     */
    public final IFileSystem findFileSystemById(long id) {
        for (IFileSystem fs : mFileSystems) {
            if (fs != null && fs.getSize() == id) {
                return fs;
            }
        }
        return null;
    }

    public final IFileSystem findFileSystemByVolume(String volume) {
        try {
            // Both a null and a non-hex string raise NumberFormatException, which is turned into
            // null.
            return findFileSystemById(Long.parseLong(volume, 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public final boolean hasFileSystem() {
        for (IFileSystem fs : mFileSystems) { if (fs != null) return true; }
        return false;
    }

    /**
     * Removes the listener to the instance.
     *
     * @param listener to be removed from all listener positions.
     */
    public final void removeListener(FileSystemListener listener) {
        final WeakReference<FileSystemListener> ref = findListenerReference(listener);
        if (ref != null) {
            listeners.remove(ref);
        }
    }

    /**
     * Sets the file system at <code>index</code> to <code>fileSystem</code>. The instance file
     * system for the current slot will be replaced.
     *
     * @param fileSystem to be set at <code>index</code> or null to be cleared
     * @param index      index to set the file system into.
     */
    public IFileSystem setFileSystem(IFileSystem fileSystem, int index) {
        // If an equal instance is already held in any slot, that existing object is stored
        // instead. Listeners and the identity test below then see one shared instance.
        if (fileSystem != null) {
            final IFileSystem[] fileSystems = mFileSystems;
            FirebaseCrashlytics.getInstance().log(
                    "Connected: " + index + " " + fileSystem.getVolume());
            for (IFileSystem fs : fileSystems) {
                if (fileSystem.equals(fs)) {
                    fileSystem = fs;
                    break;
                }
            }
        }
        final IFileSystem old = mFileSystems[index];
        mFileSystems[index] = fileSystem;
        if (fileSystem != null) {
            // The manager hears the volume's unmount (mount callback) and hands on its events.
            fileSystem.addListener(this);
            fileSystem.setHandler(config);
        }
        // Listeners are notified only when the slot's object identity changes. Re-setting the same
        // instance still re-registers the listener and handler, but sends no event.
        if (old != fileSystem) {
            // Mounts and unmounts reach the providers, the server and the IPC listeners.
            notifyListeners(0, fileSystem, old);
        }
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        final boolean stayAwake;
        // The preference defaults to true only when the hardware name is "flo".
        stayAwake =
                prefs.getBoolean("stayAwakeConnected",
                        "flo".equals(Build.HARDWARE));
        final boolean anyTasks;
        // anyTasks is true only when staying awake is enabled and some slot holds a SectorDevice.
        if (stayAwake){
            boolean tasks = false;
            for (IFileSystem fs : mFileSystems) {
                tasks |= (fs instanceof SectorDevice);
            }
            anyTasks = tasks;
        } else {
            anyTasks = false;
        }
        // With the preference off, or no SectorDevice held, a held lock is released. Otherwise the
        // lock is acquired with no timeout, and repeated acquires are harmless because it is not
        // reference-counted.
        if (!anyTasks || !stayAwake) {
            if (wakeLock != null && wakeLock.isHeld() && !anyTasks) {
                wakeLock.release();
            }
        } else {
            if (wakeLock == null) {
                final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "UsbExplorer:USBConnected");
                // A single release must free the lock however often it was acquired
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
        }
        // May return an existing equal instance rather than the argument.
        return fileSystem;
    }

    @Override
    public final void mount(IFileSystem fileSystem) {
        // Each slot holding exactly this instance is cleared through setFileSystem, which notifies
        // listeners with null. Once no slot still holds the system, notifyListeners removes the
        // listener added just before.
        for (int index = 0; index < mFileSystems.length; index++) {
            if (mFileSystems[index] == fileSystem) {
                fileSystem.addListener(this);
                setFileSystem(null, index);
            }
        }
    }
}
