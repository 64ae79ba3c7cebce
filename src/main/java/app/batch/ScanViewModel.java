/*
 * File-system view model that runs a media scan limited to a byte file-type mask. Its constructor
 * registers a TypeMaskFilter on the event bus, gets or creates the MediaIndex for the file system,
 * and attaches a listing callback. cancel detaches that callback and clears scanner, which
 * ScanCallback checks before doing more work; onCleared unregisters the filter.
 */
package app.batch;

import android.app.Application;

import com.lorsalor.fs.IFileSystem;

import java.io.IOException;

import app.analytics.AnalyticsTask;
import events.EventBus;
import app.ui.ListingCallback;
import app.ui.MediaIndex;

public final class ScanViewModel extends FileSystemViewModel {
    public final TypeMaskFilter changeListener;
    public MediaIndex scanner;
    public final byte fileTypeMask;

    public ScanViewModel(Application application, IFileSystem fileSystem, byte fileTypeMask) {
        super(application, fileSystem);
        this.fileTypeMask = fileTypeMask;
        changeListener = new TypeMaskFilter(this, fileTypeMask);
        EventBus.getInstance().register(changeListener);
        try {
            scanner = MediaIndex.getOrCreate(fileSystem);
            ListingCallback callback;
            // A mask of exactly 8 gets an AnalyticsTask; every other mask gets a ScanCallback.
            if (fileTypeMask == 8) {
                callback = new AnalyticsTask(24, this);
            } else {
                callback = new ScanCallback(this);
            }
            scanner.setCallback(callback, fileTypeMask);
        } catch (IOException e) {
            // If the index cannot be obtained, the error is logged and scanner stays null, so
            // cancel later returns false.
            logError("Create MediaScanner", e);
        }
    }

    @Override
    public boolean cancel(boolean allScans) {
        // Returns true only on the first call after a successful setup; later calls find scanner
        // null.
        if (scanner != null) {
            scanner.setCallback(null, fileTypeMask);
            scanner = null;
            return true;
        }
        return false;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        EventBus.getInstance().unregister(changeListener);
    }

    @Override
    public byte resolveType(byte itemType) {
        // Any item type sharing a bit with the mask maps to the whole mask. For example, with mask
        // 0b0110, item 0b0010 gives 0b0110 and item 0b0001 throws IllegalArgumentException.
        if ((itemType & fileTypeMask) == 0)
            throw new IllegalArgumentException("FileTypeMask: " + fileTypeMask + "!=" + itemType);
        return fileTypeMask;
    }
}
