package com.lanmebex.nexususb;

import com.lorsalor.fs.IFileSystem;

/**
 * Callback for file system changes. This callback is typically registered with {@link FileSystemManager}.
 */
public interface FileSystemListener {
    /**
     * Called by {@link FileSystemManager} when a mounted or unmounted file system is updated.
     * @param event Event that changed the file system list.
     * @param fileSystem File system that has changed.
     */
    void onFileSystemChanged(int event, IFileSystem fileSystem);
}
