/*
 * ViewModel factory in which value picks the model to build from the untyped argument. 0 gives a
 * PlaylistsViewModel from a PlaylistLoader2, 1 a SortedPlaylistViewModel from an ActionViewModel,
 * and 2 a PlaylistLoader from a String, which is also submitted to the task executor. Any other
 * value gives a PlaylistLoader2 from an IFileSystem. The requested class is not consulted.
 */
package app.batch;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.lorsalor.fs.IFileSystem;

import app.ui.TaskExecutor;

public final class ViewModelFactory2 implements ViewModelProvider.Factory {
    public final Application application;
    public final Object argument;
    public final int value;

    /**
     * @param application a {@link Application}
     * @param argument    a {@link PlaylistLoader2}, {@link ActionViewModel}, String or
     *                    {@link IFileSystem}, depending on value
     * @param value       selects the ViewModel to create
     */
    public ViewModelFactory2(Application application, Object argument, int value) {
        this.value = value;
        this.application = application;
        this.argument = argument;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        switch (value) {
            case 0:
                // An argument of the wrong type for the chosen value fails at this cast with
                // ClassCastException.
                return (T) new PlaylistsViewModel(application, (PlaylistLoader2) argument);
            case 1:
                return (T) new SortedPlaylistViewModel(application, (ActionViewModel) argument);
            case 2:
                PlaylistLoader playlistLoader = new PlaylistLoader(application, (String) argument);
                // Only this branch submits the loader here; PlaylistLoader2 submits itself in its
                // own constructor.
                TaskExecutor.getInstance().submitRunnable(playlistLoader, (byte) 32);
                return (T) playlistLoader;
            default:
                return (T) new PlaylistLoader2(application, (IFileSystem) argument);
        }
    }
}
