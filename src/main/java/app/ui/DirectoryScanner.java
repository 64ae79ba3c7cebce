/*
 * Walks a file system tree in the background, listing one directory per run, and fills the shared
 * index's counters and per-directory type masks. Each run first drains a Prefetcher, which is
 * created when the index's callback changes. It then takes one directory from the deque and lists
 * it with scanDirectory, which queues unskipped sub directories, and then submits itself to the
 * executor again. When the deque empties, entries whose mask stayed 0 are dropped from the cache,
 * scanDone is set and the current callback gets onComplete.
 */
package app.ui;

import android.os.Environment;
import android.util.LongSparseArray;

import app.media.metadata.MetaFileTypes;
import app.storage.docs.AbstractSafEntry;
import app.task.Prefetcher;
import media.metadata.FileTypeDetector;
import storage.file.FileNode;
import storage.file.LocalFileHandle;

import java.io.IOException;
import java.util.ArrayDeque;

public final class DirectoryScanner implements Runnable {
    /**
     * Directories waiting to be listed. scanDirectory pushes onto the front and run removes from
     * the back with pollLast, so the oldest queued directory is listed first.
     */
    public final ArrayDeque pendingDirs;
    /**
     * Set once the deque has been drained. After that, run only reports onComplete to the index's
     * current callback.
     */
    public volatile boolean scanDone;
    public final MediaIndex index;
    /**
     * The callback seen by the previous run. Comparing it with the index's callback tells run that
     * a new listener arrived and a fresh Prefetcher is needed.
     */
    public ListingCallback callback;
    /**
     * Number of entries in the type mask cache whose mask is still 0.
     */
    public int pendingCount;
    /**
     * Non-null while prefetch work for the current callback remains. Until its pending deque is
     * empty, run keeps resubmitting without listing any directory.
     */
    public Prefetcher prefetcher;
    /**
     * MediaIndex.getOrCreate clears this when it replaces the index, so the next run does not
     * schedule itself again.
     */
    public volatile boolean running;

    public DirectoryScanner(MediaIndex index) {
        this.index = index;
        pendingDirs = new ArrayDeque();

        running = true;
    }

    /**
     * Returns true for directories that are not scanned: hidden ones, the Android directory and directories that
     * are already in the cache.
     */
    public final boolean shouldSkip(FileNode file) {
        String name = file.getName();
        if (name.length() == 0 || name.charAt(0) == '.') {
            return true; // skip UNIX . files
        }
        // The Android directory is matched in the path form of each entry kind, so it is skipped
        // for both kinds of entry.
        if (file instanceof AbstractSafEntry && "primary:Android".equals(((AbstractSafEntry) file).path)) {
            return true;
        }
        if (file instanceof LocalFileHandle && MediaIndex.ANDROID_DIR.equals(((LocalFileHandle) file).file)) {
            return true;
        }
        // A directory that already has an entry in the mask cache is not queued again, so its
        // files are not counted twice.
        return index.typeMasks.indexOfKey(file.getId()) >= 0;
    }

    /**
     * Lists a directory, queues its sub directories, counts its media files and updates the type mask cache. The
     * listener is told about errors and about listings that contain the types it asked for.
     */
    public final void scanDirectory(final FileNode dir, ListingCallback listener) {
        FileNode[] files;
        try {
            files = dir.getChildren();
        } catch (Exception e) {
            //Can't do anything, notify the listener an error occurred (FileNode does not declare
            // the listing's IOException)
            if (listener != null) {
                listener.onError(e instanceof IOException ? (IOException) e : new IOException(e));
            }
            return;
        }
        // An empty or null listing writes no cache entry, so the directory is neither counted nor
        // marked as scanned.
        if (files == null || files.length == 0) {
            return;
        }
        boolean isMusic = false;
        FileNode parent = dir;
        // Climbs to the ancestor whose parent is the index root. isMusic is true only when that
        // top-level folder has the standard Music name, ignoring case. If the climb reaches null
        // without meeting the root, isMusic stays false.
        do {
            if (index.root.equals(parent.getParent())) {
                isMusic = Environment.DIRECTORY_MUSIC.equalsIgnoreCase(parent.getName());
                break;
            }
            parent = parent.getParent();
        } while (parent != null);
        // FileChangeListener takes the same index lock when it edits the type masks.
        synchronized (index.lock) {
            boolean hidden = false;
            int images = 0, videos = 0;
            long audioCount = 0;
            long documentCount = 0;
            for (FileNode file : files) {
                if (file.isHidden()) {
                    continue;
                }
                if (file.isDirectory()) {
                    if (!shouldSkip(file)) {
                        pendingDirs.push(file);
                    }
                    continue;
                }
                // After a .nomedia file has been seen, later files in this listing are not
                // classified, but sub directories are still queued.
                if (hidden) {
                    continue;
                }
                String name = file.getName();
                if (".nomedia".equals(name)) {
                    hidden = true;
                    continue;
                }
                String ext = FileTypeDetector.getExtensionWithoutDot(name);
                byte type;
                if ("gif".equals(ext)) {
                    try {
                        // A .gif is typed 2 or 1 depending on isGif. A read error leaves it
                        // untyped (0), so it is not counted.
                        type = FileTypeDetector.isGif(file) ? (byte) 2 : (byte) 1;
                    } catch (IOException io) {
                        type = 0;
                    }
                } else {
                    type = MetaFileTypes.typeForExtension(ext);
                }
                if ((type & (isMusic ? 1 : 0)) != 0) {
                    //images are not counted inside the top level music folder
                    continue;
                }
                // Only the single-bit types 1, 2, 4 and 8 are tallied. Any other value falls
                // through uncounted.
                switch (type) {
                    case 2:
                        videos++;
                        break;
                    case 4:
                        audioCount++;
                        break;
                    case 8:
                        documentCount++;
                        break;
                    case 1:
                        images++;
                        break;
                }
            }
            /* set parent with counts and notify */
            index.totalCount += files.length;
            // Gets one bit per category that has at least one file. For example, three images and
            // one audio file give 1|4 = 5. A directory containing .nomedia keeps 0.
            int countMask = 0;
            if (!hidden) {
                if (images != 0)
                    countMask |= 1;
                index.imageCount += images;
                if (videos != 0) {
                    countMask |= 2;
                    index.videoCount += videos;
                }
                if (audioCount != 0) {
                    countMask |= 4;
                    index.audioCount += audioCount;
                }
                if (documentCount != 0) {
                    countMask |= 8;
                    index.documentCount += documentCount;
                }
                if (countMask != 0) {
                    // updateParents returns minus the number of ancestors whose mask had been 0,
                    // so pendingCount falls as those ancestors gain a type.
                    pendingCount += index.updateParents(dir, countMask);
                    // The listener hears only about listings that contain a type it asked for in
                    // callbackMask.
                    if (listener != null && (index.callbackMask & countMask) != 0) {
                        listener.onListed(files);
                    }
                }
            }
            /* Update current cache so we know this directory has initially been scanned. */
            Byte oldMask = index.typeMasks.get(dir.getId());
            // A first-time directory without media adds one to the zero-mask count. A directory
            // going from mask 0 to non-zero removes one. Old bits are merged in: an old 0x10 left
            // by updateParents plus a new 1 stores 0x11.
            if (oldMask == null) {
                if (countMask == 0)
                    pendingCount++;
            } else {
                dir.getPath();
                if (oldMask == 0 && countMask != 0)
                    pendingCount--;
                countMask |= oldMask;
            }
            index.typeMasks.put(dir.getId(), (byte) countMask);
        }
    }

    @Override
    public final void run() {
        // The volatile callback is read once, so this run works with a single value throughout.
        ListingCallback change = index.callback;
        if (change != callback) {
            callback = change;
            if (change != null) {
                prefetcher = new Prefetcher(index);
            }
        }
        if (prefetcher != null) {
            prefetcher.process();
            // While the prefetcher has work left, the scanner requeues itself and lists no
            // directory in this run.
            if (!((ArrayDeque) prefetcher.pending).isEmpty()) {
                TaskExecutor.getInstance().submitRunnable(index.scanner, (byte) 54);
                return;
            }
            prefetcher = null;
        }
        // Once the scan is done, run returns here without rescheduling. Only a new submit, such as
        // the one in MediaIndex.setCallback, runs it again.
        if (index.scanner.scanDone) {
            ListingCallback current = index.callback;
            if (current != null) {
                current.onComplete();
            }
            return;
        }
        FileNode file = (FileNode) pendingDirs.pollLast();
        if (file != null) {
            scanDirectory(file, change);
        }
        if (pendingDirs.isEmpty()) {
            // drop the directories without any media from the cache
            synchronized (index.lock) {
                // The capacity is the number of non-zero masks: for example, 50 entries of which
                // 12 are zero give 38.
                LongSparseArray replace = new LongSparseArray<Byte>(index.typeMasks.size() - pendingCount);
                for (int i = 0; i < index.typeMasks.size(); i++) {
                    byte mask = index.typeMasks.valueAt(i);
                    if (mask != 0) {
                        replace.put(index.typeMasks.keyAt(i), mask);
                    }
                }
                index.typeMasks = replace;
            }
            pendingCount = 0;
            scanDone = true;
            ListingCallback current = index.callback;
            if (current != null) {
                current.onComplete();
            }
            int count = index.totalCount;
            long ms = System.currentTimeMillis() - index.scanStart;
        }
        // Each run lists at most one directory and then queues itself again, so the walk advances
        // as a series of small executor tasks.
        if (running) {
            TaskExecutor.getInstance().submitRunnable(this, (byte) 54);
        } else {
            // The index was replaced, so this scanner is not scheduled again
            running = true;
        }
    }
}
