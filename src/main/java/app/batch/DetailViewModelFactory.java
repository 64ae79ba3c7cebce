/*
 * ViewModel factory that builds a SelectionViewModel from the stored application, source and
 * parent, whatever class is requested.
 */
package app.batch;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public final class DetailViewModelFactory implements ViewModelProvider.Factory {
    public final Application application;
    public final BaseActionViewModel source;
    public final FileSystemViewModel parent;

    public DetailViewModelFactory(Application application, ActionViewModel source,
            FileSystemViewModel parent) {
        this.application = application;
        this.source = source;
        this.parent = parent;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        //noinspection unchecked
        return (T) new SelectionViewModel(application, source, parent);
    }


}
