package app.ui;

import android.util.LongSparseArray;

import com.lorsalor.fs.IFileSystem;
import fat.Mountable;
import storage.file.FileNode;

import java.io.File;
import java.io.IOException;

/**
 * Scans a file system in the background and provides a cache of file counts and of the media types found below
 * each directory.
 */
public final class MediaIndex implements Mountable {

    /**
     * shouldSkip compares local directories against this fixed path.
     */
    public static final File ANDROID_DIR = new File("/storage/emulated/0/Android");
	public final DirectoryScanner scanner;
	public final FileNode root;
    /**
     * Guards typeMasks and the count updates made while scanning.
     */
    public final Object lock;
    /**
     * Volatile so other threads can read the counts without taking the lock.
     */
    public volatile int videoCount, imageCount, audioCount, documentCount, totalCount;
	public long scanStart;
    /**
     * Directory id to mask. The low four bits are types found directly in that directory, and the
     * high four bits are types found below it. Example: a directory with images and audio gets
     * 0x05, and its ancestors gain 0x50. Zero masks are dropped when the scan ends.
     */
    public LongSparseArray<Byte> typeMasks;
    public final String rootPath;
    public volatile ListingCallback callback;
    public volatile byte callbackMask;
    public static MediaIndex instance;

    public MediaIndex(IFileSystem fileSystem) throws IOException {
        scanner = new DirectoryScanner(this);
        lock = new Object();
        typeMasks = new LongSparseArray<Byte>();
        rootPath = fileSystem.getHandle().toString();
        root = fileSystem.getRoot();
        if (root == null) {
            throw new IOException("Null Root: " +fileSystem.getVolume());
        }
        // The root is the first directory the scanner lists.
        scanner.pendingDirs.push(root);
        fileSystem.addListener(this);
        if (!scanner.scanDone) {
            scanStart = System.currentTimeMillis();
            TaskExecutor.getInstance().submitRunnable(scanner, (byte) 54);
        }
    }

    public static MediaIndex getOrCreate(IFileSystem fileSystem) throws IOException {
        if (instance != null) {
            // An instance with the same handle string is reused. Otherwise its scanner stops after
            // its current run. A null file system clears the instance.
            final boolean indexValid = fileSystem != null && instance.rootPath.equals(fileSystem.getHandle().toString());
            if (indexValid) {
                return instance;
            }
            instance.scanner.running = false;
        }
        if (fileSystem == null) {
            instance = null;
        } else {
            instance = new MediaIndex(fileSystem);
        }
        return instance;
    }

    /**
     * Marks every ancestor of this directory up to the root as containing the given types, which are kept in the
     * upper four bits of the mask.
     *
     * @return minus the number of ancestors whose mask was 0 before
     */
    public final int updateParents(FileNode folder, int mask) {
        int knownCount = 0;
        do {
            folder = folder.getParent();
            // Reaching a null parent before the root ends the walk.
            if (folder == null) {
                return knownCount;
            }
            Byte oldMask = typeMasks.get(folder.getId());
            if (oldMask == null) {
                oldMask = (byte) 0;
            } else if (oldMask == 0) {
                knownCount--;
            }
            // Example: mask 2 (video) becomes 0x20. Mask 8 becomes 0x80, which is negative as a
            // byte but still nonzero.
            int totalMask = oldMask | (mask << 4);
            typeMasks.put(folder.getId(), (byte) totalMask);
        } while (!folder.equals(root));
        return knownCount;
    }

    /**
     * Sets a single callback to receive change events. If null nothing is called. Otherwise the listener is told about
     * listings containing the types of the mask.
     */
    public final void setCallback(ListingCallback change, byte filterMask) {
        callback = change;
        callbackMask = filterMask;
        if (change != null) {
            // An extra run lets the scanner pick up the new callback and create a Prefetcher for
            // it.
            TaskExecutor.getInstance().submitRunnable(scanner, (byte) 54);
        }
    }

    @Override
    public final void mount(IFileSystem fileSystem) {
        // Mounting a file system with the same handle drops the shared instance, so getOrCreate
        // builds a fresh one.
        if (instance != null && rootPath.equals(String.valueOf(fileSystem.getHandle()))) {
            instance = null;
        }
    }
}
