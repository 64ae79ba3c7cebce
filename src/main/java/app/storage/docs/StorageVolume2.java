/*
 * A mounted storage volume that also acts as a file system for FileNodes under its path. getRoot
 * registers the volume in a static map keyed by its root handle. findFileSystem walks from any
 * local file up through its parents to find that registration, while FAT files ask their own file
 * system instead. Listeners added with addListener are notified once, through mount, the next time
 * getError runs.
 */
package app.storage.docs;

import fat.AbstractFatFile;
import fat.Mountable;

import com.google.android.gms.internal.measurement.u_2;

import com.lorsalor.fs.IFileSystem;

import app.util2.AppUtils;

import objects.BaseFile;

import storage.file.FileNode;
import storage.file.LocalFileHandle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class StorageVolume2 extends AbstractVolumeFile implements IFileSystem {
    /**
     * Process-wide and filled only by getRoot, so a volume whose root was never requested is not
     * found.
     */
    public static final HashMap volumesByFile = new HashMap();
    public LocalFileHandle rootFile;
    public final ArrayList observers = new ArrayList(3);

    public StorageVolume2(BaseFile baseFile) {
        super(baseFile);
    }

    /**
     * Example: for /storage/1A2B-3C4D/DCIM/a.jpg it checks a.jpg, then DCIM, then
     * /storage/1A2B-3C4D, returning that volume if it is registered, and null once the parent
     * chain ends. Each level is a new handle, so the lookup depends on LocalFileHandle's equals
     * and hashCode. Any other node type yields null.
     */
    public static IFileSystem findFileSystem(FileNode fileNode) {
        if (fileNode instanceof LocalFileHandle) {
            LocalFileHandle handle = (LocalFileHandle) fileNode;
            // Walk up the parents until a registered volume root is found
            while (handle != null) {
                HashMap volumes = volumesByFile;
                if (volumes.containsKey(handle)) {
                    return (IFileSystem) volumes.get(handle);
                }
                File parentFile = handle.file.getParentFile();
                if (parentFile == null) {
                    handle = null;
                    continue;
                }
                handle = new LocalFileHandle(parentFile);
            }
        } else if (fileNode instanceof AbstractFatFile) {
            return ((AbstractFatFile) fileNode).getFileSystem();
        }
        return null;
    }

    @Override
    public final FileNode getRoot() {
        if (this.rootFile == null) {
            LocalFileHandle localFileHandle = new LocalFileHandle(getFile());
            this.rootFile = localFileHandle;
            volumesByFile.put(localFileHandle, this);
        }
        return this.rootFile;
    }

    @Override
    public final Object getHandle() {
        return this.path;
    }

    @Override
    public final void addListener(Mountable mountable) {
        // Null and duplicate listeners are ignored.
        if (mountable != null) {
            ArrayList arrayList = this.observers;
            if (!arrayList.contains(mountable)) {
                arrayList.add(mountable);
            }
        }
    }

    @Override
    public final void removeListener(Mountable mountable) {
        this.observers.remove(mountable);
    }

    @Override
    public final void setHandler(u_2 handler) {
    }

    @Override
    public final void sync() {
    }

    @Override
    public final IOException getError() {
        // Copying and clearing first means each listener fires once, and one added during a mount
        // callback waits for the next call. Always returns null.
        ArrayList arrayList = new ArrayList(this.observers);
        this.observers.clear();
        for (Mountable mountable : (ArrayList<Mountable>) arrayList) {
            mountable.mount(this);
        }
        return null;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(this.path);
        String str = this.volumeLabel;
        if (str != null) {
            sb.append(' ');
            sb.append(str);
        }
        long totalSpace = getFile().getTotalSpace();
        // The size is appended only when the file reports a non-zero total space.
        if ((totalSpace != 0 ? totalSpace : 0L) != 0) {
            sb.append(' ');
            sb.append(AppUtils.formatFileSize(totalSpace));
        }
        return sb.toString();
    }
}
