/*
 * ViewModel factory that builds a ScanViewModel for the stored application, file system and
 * file-type mask, whatever class is requested. Creating the model also runs the scan setup in
 * ScanViewModel's constructor.
 */
package app.batch;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.NexusUsbApplication;

public final class ScanViewModelFactory implements ViewModelProvider.Factory {
    public final Application application;
    public final byte fileType;
    public final IFileSystem fileSystem;

    public ScanViewModelFactory(NexusUsbApplication application, IFileSystem fileSystem,
            byte fileType) {
        this.application = application;
        this.fileSystem = fileSystem;
        this.fileType = fileType;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return (T) new ScanViewModel(application, fileSystem, fileType);
    }
}
