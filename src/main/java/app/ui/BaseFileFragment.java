package app.ui;

import android.os.BaseBundle;

import app.batch.ScanControl;
import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.NexusUsbApplication;
import fat.Mountable;

/**
 * A fragment listing the files of a file system.
 */
public abstract class BaseFileFragment<T> extends BaseRecyclerFragment implements Mountable, MoveListener, ScanControl {

    @Override
    public final void logError(String t, Throwable e) {
        // An error also schedules a refresh of the listing.
        scheduleRefresh(false);
        super.logError(t, e);
    }

    @Override
    public void onStart() {
        super.onStart();
        IFileSystem system = getFileSystem2();// Get current volume
        if (system == null) {
            // With no current file system there is nothing to register with, so the fragment
            // pops itself instead.
            popBackStackIfNeeded();
            return;
        }
        system.addListener(this);
    }

    @Override
    public void pause() {

    }

    @Override
    public void onStop() {
        super.onStop();
        IFileSystem system = getFileSystem2();
        if (system != null) {
            // onStart registers for file system events and onStop removes the registration.
            system.removeListener(this);
        }
    }

    public final byte getFileTypeMask() {
        // Gives 0 when the argument is missing.
        return getArguments().getByte("fileTypeMask", (byte) 0);
    }

    public final IFileSystem getFileSystem2() {
		BaseBundle state = getArguments();
		// With no arguments or no fsIndex key, file system 0 is used.
		int fsIndex = (state != null) ? state.getInt("fsIndex", 0) : 0;
		NexusUsbApplication app = (NexusUsbApplication) getContext().getApplicationContext();
        return app.getFileSystemManager().getFileSystem(fsIndex);
    }

    /**
     * Shows the current folder in the title line; the refresh task calls it after a listing change.
     */
    public void updateTitle() {
    }

    @Override
    public void resume() {
        scheduleRefresh(false);
    }

    @Override
    public final void move(int fromPosition, int toPosition) {
// Ignore
    }
}
