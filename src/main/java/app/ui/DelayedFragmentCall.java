package app.ui;

import com.lorsalor.fs.IFileSystem;

/**
 * Opens a file system in a USB device screen once the screen runs its executor (kind 0).
 */
public final class DelayedFragmentCall implements Runnable {
    public final UsbDeviceFragment fragment;
    public final IFileSystem fileSystem;
    public final int kind;

    public DelayedFragmentCall(UsbDeviceFragment fragment, IFileSystem fileSystem, int kind) {
        this.fragment = fragment;
        this.fileSystem = fileSystem;
        this.kind = kind;
    }

    @Override
    public void run() {
        fragment.openFileSystem(fileSystem);
    }
}
