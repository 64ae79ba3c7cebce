/*
 * Shared state for one mounted FAT volume: a per-key lock table, a bounded cache of directory
 * listings, mount listeners, weakly tracked write channels and volume metadata. Files call
 * acquireLock, synchronize on the returned object, and call releaseLock in a finally block. While
 * holding the lock they read and update childCache through the cache methods here. cachedCount
 * holds the total entries across cached listings and drives eviction above MAX_FAT_ENTRIES.
 * Reading listings and creating children are left to subclasses.
 */
package fat;

import com.google.android.gms.internal.measurement.u_2;
import com.lorsalor.fs.IFileSystem;

import events.Event;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import lombok.SneakyThrows;
import storage.file.FileLookup;

public abstract class FatFileSystem implements IFileSystem {
    /**
     * This caps both one cached listing and the total entries kept in childCache. A listing with
     * 2048 or more entries is never cached.
     */
    final static int MAX_FAT_ENTRIES = 2048;
    /**
     * Maps a file key to an AtomicInteger holder count, guarded by synchronizing on the map
     * itself.
     */
    public final HashMap<Object, Object> locks;
    /**
     * Keys are ordered by the hash of their key, so pollFirstEntry evicts the listing whose key
     * hash is lowest.
     */
    public final ConcurrentSkipListMap<CacheKey, AbstractFatFile[]> childCache = new ConcurrentSkipListMap<>();
    /**
     * Holds the sum of the lengths of every listing in childCache, kept in step by each cache
     * method.
     */
    public final AtomicInteger cachedCount = new AtomicInteger();
    public final ArrayList<Mountable> listeners;
    /**
     * Weak references let channels be collected without being removed from this list, and
     * trackChannel reuses the cleared slots.
     */
    public final ArrayList<WeakReference<WritableByteChannel>> channels;
    public boolean isReadOnly;
    public final u_2 eventState;
    public long volumeSize;
    public String label;

    public FatFileSystem() {
        locks = new HashMap<>();
        listeners = new ArrayList<>(2);
        channels = new ArrayList<>();
        this.eventState = new u_2(25, 0);
    }

    public final void removeCacheChild(AbstractFatFile parent, AbstractFatFile childToRemove) {
        final CacheKey cacheKey = new CacheKey(parent.getKey());
        AbstractFatFile[] cachedValue = childCache.get(cacheKey);
        if (cachedValue != null) {
            // The child is matched by name, not by identity.
            final int index = FileLookup.findIndex(cachedValue, childToRemove.getName(), isOpen());
            if (index >= 0) {
                // Example: five entries with the match at index 2. copyOf keeps entries 0 to 3,
                // then the arraycopy moves entries 3 and 4 into slots 2 and 3, giving 0, 1, 3, 4.
                // When the match is last, copyOf alone drops it and the copy is skipped.
                AbstractFatFile[] copyTo = Arrays.copyOf(cachedValue, cachedValue.length - 1);
                if (index != copyTo.length)
                    //noinspection SuspiciousSystemArraycopy
                    System.arraycopy(cachedValue, index + 1, copyTo, index, copyTo.length - index);
                // A new array is stored instead of editing the cached one, so callers already
                // holding the old listing see no change.
                childCache.put(cacheKey, copyTo);
                cachedCount.decrementAndGet();

            } else
                Logger.getLogger("NioSocketServer").log(Level.WARNING, "AbsFileSystem.removeCacheChild() Child Not Found: " + childToRemove.getPath());

        }
    }

    public final void replaceCacheChild(String newName, AbstractFatFile child) {
        final AbstractFatFile parent = child.getParentFile();
        if (parent != null) {
            final CacheKey cacheKey = new CacheKey(parent.getKey());
            AbstractFatFile[] cachedValue = childCache.get(cacheKey);
            if (cachedValue != null) {
                final int index = FileLookup.findIndex(cachedValue, newName, isOpen());
                if (index >= 0) {
                    // The array is cloned before the slot is replaced, so arrays already handed
                    // out by listFiles are not altered. The entry count is unchanged.
                    cachedValue = cachedValue.clone();
                    cachedValue[index] = child;
                    // No need to increment adjust cache size
                    childCache.put(cacheKey, cachedValue);

                } else
                    Logger.getLogger("NioSocketServer").log(Level.WARNING, "AbsFatFileSystem.replaceCacheChild() Child Not Found: " + newName);

            }
        }
    }

    @Override
    public IOException getError() {
        // Listeners are copied and cleared first, so each must register again. Any listener that
        // adds itself during mount goes into the emptied list, not the copy being iterated.
        ArrayList<Mountable> oldListeners = new ArrayList<>(listeners);
        listeners.clear();
        // Every cached listing is dropped, and the count is reset to match.
        childCache.clear();
        cachedCount.set(0);
        for (Mountable callback : oldListeners) {
            callback.mount(this);
        }
        return null;
    }

    @Override
    public final boolean equals(Object o) {
        if (super.equals(o))
            return true;
        if (o instanceof IFileSystem) {
            IFileSystem other = (IFileSystem) o;
            // Two file systems are equal when their handles are equal.
            return getHandle().equals(other.getHandle());
        }
        return false;

    }

    public void onChanged() {
        getError();
    }

    public Object acquireLock(Keyed file) {
        final Object key = file.getKey();
        AtomicInteger lock;
        // Example: two callers with equal keys. The first creates a counter of 1, the second
        // raises it to 2, and both get the same object to synchronize on.
        synchronized (locks) {
            lock = (AtomicInteger) locks.get(key);
            if (lock == null) {
                lock = new AtomicInteger(1);
                locks.put(key, lock);
            } else
                lock.incrementAndGet();
        }

        return lock;
    }

    /**
     * listFiles calls this on a cache miss, and a null result is not cached.
     */
    public abstract AbstractFatFile[] readChildren(AbstractFatFile parent);

    /**
     * getChild calls this when no existing child has the name and the name has passed its pattern
     * check.
     */
    public abstract AbstractFatFile createChild(AbstractFatFile parent, String name);

    public abstract long getFreeSpace();

    public abstract long getTotalSpace();

    public abstract boolean usesLongNames();

    @Override
    public final long getSize() {
        return volumeSize;
    }

    @Override
    public final String getName() {
        return label;
    }

    @Override
    public final void removeListener(Mountable listener) {
        listeners.remove(listener);
    }

    @Override
    public final void addListener(Mountable listener) {
        // A listener already present, by equals, is not added twice.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    @SneakyThrows
    public FileChannel checkChannelAccess(AbstractFatFile fileNode, OpenMode open) {

        // On a read-only volume only READ passes.
        if (open != OpenMode.READ) {
            if (isReadOnly())
                throw new IOException("Read Only");
        }
        // Names longer than 255 characters are refused in every mode.
        if (fileNode.getName().length() > 0xff)
            throw new IOException("File Name too long");

        return null;
    }

    @Override
    public final void setHandler(u_2 handler) {
        u_2 state = eventState;
        state.Y = handler;
        // Hand the current value to the new handler
        Event event = (Event) state.X;
        if (handler != null && event != null) {
            handler.a(event);
        }
    }

    public final void releaseLock(Keyed file) {
        final Object key = file.getKey();
        synchronized (locks) {
            // The entry is put back only while the count stays above zero. For example, with a
            // count of 2 the first release restores it at 1 and the second leaves no entry. A
            // release without a matching acquire is logged and otherwise ignored.
            AtomicInteger lock = (AtomicInteger) locks.remove(key);
            if (lock == null) {
                Logger.getLogger("NioSocketServer").log(Level.SEVERE, "AbsFatFileSystem.releaseLock() called with no lock: " + key.getClass().getName());
            } else if (lock.decrementAndGet() != 0) {
                // still held by another caller.
                locks.put(key, lock);
            }
        }
    }

    public final void cacheChildren(Keyed parent, AbstractFatFile[] children) {
        // An oversized listing is skipped without touching the count.
        if (children.length < MAX_FAT_ENTRIES) {
            int totalCount;
            // The put replaces any earlier listing for the same key, and the count moves by the
            // net difference. For example, replacing 10 entries with 12 adds 2.
            AbstractFatFile[] oldChildren = childCache.put(new CacheKey(parent.getKey()), children);
            if (oldChildren == null) {
                totalCount = cachedCount.getAndAdd(children.length);
            } else {
                totalCount = cachedCount.getAndAdd(children.length - oldChildren.length);
            }
            // Each pass evicts the first listing in key order, which may be this directory's own.
            while (totalCount > MAX_FAT_ENTRIES) {
                Map.Entry<CacheKey, AbstractFatFile[]> cacheKeyEntry = childCache.pollFirstEntry();
                // A null entry means the cache is empty, which ends the eviction.
                if (cacheKeyEntry == null)
                    break;
                int removedSize = cacheKeyEntry.getValue().length;
                totalCount = cachedCount.addAndGet(-removedSize);
            }

        }
    }

    public final void cacheChild(AbstractFatFile child) {

        // A child without a parent is not cached.
        final AbstractFatFile parent = child.getParentFile();
        if (parent != null) {
            // This takes the same per-key lock as listFiles, so the append cannot interleave with
            // a cache fill for this parent.
            final Object acquireLock = acquireLock(parent);
            try {
                synchronized (acquireLock) {
                    addCacheChild(parent, child);
                }
            } finally {
                releaseLock(parent);
            }
        }
    }
    /*
    Cache Methods
    */

    public final void addCacheChild(Keyed parent, AbstractFatFile newChild) {
        // Check to see if the file is in the disk cache
        final CacheKey cacheKey = new CacheKey(parent.getKey());
        AbstractFatFile[] cachedValue = childCache.get(cacheKey);
        // Only a listing that is already cached is extended. When the parent is not cached nothing
        // is stored, and the next listFiles reads the directory.
        if (cachedValue != null) {
            int index = FileLookup.findIndex(cachedValue, newChild.getName(), isOpen());
            if (index == -1) {
                // The new child is appended at the end, and the count grows by one.
                AbstractFatFile[] copyTo = Arrays.copyOf(cachedValue, cachedValue.length + 1);
                copyTo[copyTo.length - 1] = newChild;
                childCache.put(cacheKey, copyTo);
                cachedCount.incrementAndGet();
            } else {
                // A name already present means the cached listing disagrees with the caller. The
                // whole listing is dropped and its entries are subtracted from the count, which
                // forces a reread.
                Logger.getLogger("NioSocketServer").log(Level.WARNING, "AbsFileSystem.addCacheChild() Child Exists: " + newChild.getPath());
                cachedValue = childCache.remove(new CacheKey(parent.getKey()));
                if (cachedValue != null) {
                    cachedCount.getAndAdd(-cachedValue.length);
                }
            }
        }
    }

    /**
     * Keeps a weak reference to the channel, reusing a cleared slot if there is one
     *
     * @param newChannel channel to be tracked
     */
    public final void trackChannel(WritableByteChannel newChannel) {
        synchronized (channels) {
            // The list is scanned for a slot whose channel has been collected before it is grown.
            for (int i = 0; i < channels.size(); i++) {
                WritableByteChannel oldChannel = channels.get(i).get();
                if (oldChannel == null) {
                    channels.set(i, new WeakReference<>(newChannel));
                    return;
                }
            }
            channels.add(new WeakReference<>(newChannel));
        }
    }
}
