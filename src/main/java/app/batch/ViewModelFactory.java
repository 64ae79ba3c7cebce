/*
 * Creates the browsing view models for one file system. Kind 0 yields a folder browser, and any
 * other kind yields a scanning view model; both get the application, the file system and the write
 * flag.
 */
package app.batch;

import android.app.Application;

import com.lorsalor.fs.IFileSystem;


/**
 * ViewModelFactory is a ViewModelProvider.Factory that knows how to create
 * ViewModels that require a Application and IFileSystem context.
 *
 */
public final class ViewModelFactory implements androidx.lifecycle.ViewModelProvider.Factory {

    public final int factoryKind;
    public final Application application;
    public final IFileSystem fileSystem;
    public final boolean writable;

    public ViewModelFactory(Application application, IFileSystem fileSystem, boolean enableWrite, int factoryKind) {
        this.factoryKind = factoryKind;
        this.application = application;
        this.fileSystem = fileSystem;
        this.writable = enableWrite;
    }

    @Override
    public final <T extends androidx.lifecycle.ViewModel> T create(Class<T> aClass) {
        // The requested class is ignored, so the caller must ask for the type matching
        // factoryKind. Otherwise the unchecked cast fails where the result is used.
        switch (factoryKind) {
            case 0:
                return (T) new FileBrowserViewModel(application, fileSystem, writable);
            default:
                return (T) new FileScanViewModel(application, fileSystem, writable);
        }
    }
}
