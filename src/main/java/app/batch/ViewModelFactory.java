package app.batch;

import android.app.Application;

import com.lorsalor.fs.IFileSystem;

import lifecycle.ViewModelExtras;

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

    /**
     * Both kinds delegate to the same helper, which receives this factory.
     */
    @Override
    public final androidx.lifecycle.ViewModel o(Class cls, ViewModelExtras extras) {
        switch (factoryKind) {
            case 0:
                return androidx.activity.h_2.a(this, cls, extras);
            default:
                return androidx.activity.h_2.a(this, cls, extras);
        }
    }

    /**
     * factoryKind 0 builds a FileBrowserViewModel; any other value builds a FileScanViewModel.
     * Both get the same file system and write flag.
     */
    @Override
    public final androidx.lifecycle.ViewModel g(Class aClass) {
        switch (factoryKind) {
            case 0:
                return new FileBrowserViewModel(application, fileSystem, writable);
            default:
                return new FileScanViewModel(application, fileSystem, writable);
        }
    }
}
