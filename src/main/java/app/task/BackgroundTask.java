/*
 * Runs background work chosen by kind, with the constructors storing in target and argument the
 * objects that call() later casts back. Kinds 2 and 4 run the Runnable held in argument. Kind 7
 * turns Uris shared through an Intent into media entries typed by file extension. Every other
 * kind, including the 8 set by the StorageUnit constructor, opens the unit as a block device,
 * picks a volume class from the partition type and syncs it. If a share Intent carries no Uris,
 * target stays null and call() returns null.
 */
package app.task;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.ixtania.ExtXFileSystem;
import app.log.LogUtil;
import app.media.metadata.MetaFileTypes;
import app.media.metadata.TypedMediaEntry;
import app.storage.docs.DocumentUriFile;
import buffers.SectorDevice;
import com.lorsalor.usb.mass.MassStorageInterface;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.R;
import exfat.ExFatVolume2;
import exfat.FatVolume;
import fat.FsTypes;
import fat.Partition;
import media.metadata.FileTypeDetector;
import ntfs.Volume;
import scsi.MassBlockDevice;
import scsi.StorageUnit;
import storage.file.FileNode;
import storage.file.FileSystemType;
import storage.file.LocalFileHandle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;

// Callable whose work is selected by kind; argument and target hold that work's inputs.
public final class BackgroundTask implements Callable {
    /**
     * Not final: the share constructor leaves it null when the Intent has no usable EXTRA_STREAM,
     * and call() checks for that.
     */
    public Object target;
    public final Object argument;
    public final int kind;

    public BackgroundTask(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Returns true unless both preferences are true; both default to false, so writing stays off
     * until both are set.
     */
    public static boolean isWriteProtected(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return !prefs.getBoolean("enableWriteTerms", false)
               || !prefs.getBoolean("enableWrite", false);
    }

    /**
     * Kinds 2 and 4 run a Runnable held in argument.
     */
    public final void execute() {
        ((Runnable) this.argument).run();
    }

    /**
     * Needs target to be a NexusUsbApplication and argument a StorageUnit, as the StorageUnit
     * constructor sets them. Returns null when the interface is closed or the partition type is
     * not in SUPPORTED_TYPES.
     */
    public final SectorDevice mountFileSystem() throws IOException {
        final NexusUsbApplication parent = (NexusUsbApplication) this.target;
        parent.getString(R.string.writeProtected);

        final StorageUnit unit = (StorageUnit) this.argument;
        final MassStorageInterface storage = unit.storage;
        if (storage.isOpen()) {
            LogUtil.log(Level.INFO, "Mass", "Max Packet Size: " + storage.getInterfaceIndex());

            final MassBlockDevice blockDevice = new MassBlockDevice(storage, unit.unitInfo);
            // The flag is passed to the FAT, NTFS and exFAT volume constructors; the ExtX
            // constructor takes none.
            final boolean readOnly = isWriteProtected(parent);
            SectorDevice filesystem = null;

            final Partition partition = unit.partitionScheme;

            final int sectorSize = partition.getSectorSize();

            // Only supported file system types are mounted
            if (FsTypes.SUPPORTED_TYPES.contains(partition.getType())) {

                final FileSystemType type = partition.getType();
                if (type == FileSystemType.FAT32 || type == FileSystemType.FAT16) {
                    // Byte offset of the partition is start sector times sector size, e.g. start
                    // 2048 with 512-byte sectors gives 1048576.
                    filesystem = new FatVolume(partition.getStart() * sectorSize, sectorSize,
                                               blockDevice, readOnly);
                } else if (type == FileSystemType.NTFS) {
                    filesystem = new Volume(partition.getStart() * sectorSize, sectorSize,
                                            blockDevice, readOnly);
                } else if (type == FileSystemType.EXFAT) {
                    filesystem = new ExFatVolume2(partition.getStart() * sectorSize,
                                                  sectorSize, blockDevice, readOnly);
                } else if (type == FileSystemType.EXTX) {
                    filesystem = new ExtXFileSystem(sectorSize, (partition.getStart() * sectorSize), blockDevice);
                } else {
                    // Reached only if SUPPORTED_TYPES holds a type that none of the branches above
                    // handles.
                    throw new IOException("Unknown File Type " + partition.getType());
                }
                // The volume is synced before the caller gets it.
                filesystem.sync();
            }
            return filesystem;
        }
        return null;
    }

    @Override
    public final Object call() throws IOException {
        final Object f;
        // Placing default before case 7 does not change dispatch: kind 7 still goes to its own
        // case, and only unlisted kinds reach the mount.
        switch (this.kind) {
            case 2:
            case 4:
                this.execute();
                f = null;
                break;
            default:
                // mounts the file system of the storage unit
                f = mountFileSystem();
                break;
            case 7:
                // Null when the share Intent had an unknown action or an empty stream extra.
                Uri[] uris = (Uri[]) this.target;
                if (uris != null) {

                    final List<TypedMediaEntry> entryList = new ArrayList<>();
                    f = entryList;
                    for (Uri uri : uris) {
                        String scheme = uri.getScheme();
                        FileNode node;
                        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                            String path = uri.getPath();
                            File file = new File(path);
                            // Files inside this app's data directory are skipped with a warning
                            // instead of failing the whole batch.
                            if (isInAppDataDir((Context) this.argument, file)) {
                                LogUtil.log(Level.WARNING, "share unsupported", uri.toString());
                                continue;
                            }
                            if (!file.exists()) {
                                // A missing file aborts the whole call, unlike the skipped Uris,
                                // so no partial list is returned.
                                throw new FileNotFoundException(file.getAbsolutePath());
                            }
                            node = new LocalFileHandle(file);
                        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                            node    = new DocumentUriFile(uri, ((Context) this.argument));
                        } else {
                            LogUtil.log(Level.WARNING, "share unsupported", uri.toString());
                            continue;
                        }
                        String name         = node.getName();
                        String ext          = FileTypeDetector.getExtensionWithoutDot(name);
                        // The type byte comes from the extension alone, e.g. "clip.mp4" yields
                        // "mp4".
                        final byte b        = MetaFileTypes.typeForExtension(ext);
                        TypedMediaEntry cur = new TypedMediaEntry(node, b);
                        entryList.add(cur);
                    }
                } else {
                    f = null;
                }
                break;
        }
        return f;
    }

    /**
     * Canonical paths are compared, so ".." segments and symbolic links cannot hide a path inside
     * the data directory. Both the dataDir and the parent of getFilesDir() are checked, and a null
     * directory is skipped.
     */
    private static boolean isInAppDataDir(final Context context, final File file) throws IOException {
        final String path = file.getCanonicalPath();
        final File[] dirs = { new File(context.getApplicationInfo().dataDir),
                              context.getFilesDir().getParentFile() };
        for (final File dir : dirs) {
            if (dir == null) {
                continue;
            }
            final String base = dir.getCanonicalPath();
            // A match is either the exact directory or a path that starts with it plus a
            // separator, so "/data/app.x2" does not count as inside "/data/app.x".
            if (path.equals(base) || path.startsWith(base + File.separator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Kind 8 has no case of its own, so call() sends it down the default mount path.
     */
    public BackgroundTask(StorageUnit mass, NexusUsbApplication nexusUsbApplication) {
        this.kind = 8;
        this.argument = mass;
        this.target = nexusUsbApplication;
    }

    /**
     * Builds a kind 7 task from a share Intent: ACTION_SEND gives a one-element array and
     * ACTION_SEND_MULTIPLE gives the whole list. Any other action, or a missing extra, is only
     * logged and leaves target null.
     */
    public BackgroundTask(Context applicationContext, Intent intent) {
        this.kind  = 7;
        this.argument  = applicationContext;
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri single = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (single == null) {
                FirebaseCrashlytics.getInstance().log("Share with empty EXTRA_STREAM Uri");
            } else {
                this.target  = new Uri[] { single };
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> entryList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (entryList == null) {
                FirebaseCrashlytics.getInstance().log("Share with empty EXTRA_STREAM Uri list");
            } else {
                this.target  = entryList.toArray(new Uri[entryList.size()]);
            }
        } else {
            FirebaseCrashlytics.getInstance().log("Share with unknown action: " + action);
        }
    }
}
