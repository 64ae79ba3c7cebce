/*
 * Passes file system log messages to the base sink and handles what that sink throws. The thrown
 * exception is cast to CorruptionException, written to the app log under the FSError tag with its
 * message, and reported to Crashlytics instead of reaching the caller.
 */
package app.ui;

import com.lorsalor.fs.IFileSystem;

import java.util.logging.Level;

import androidx.lifecycle.AppComponents;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.log.LogUtil;
import fat.CorruptionException;

public final class LoggingFileSystemHandler extends AppComponents {

    public LoggingFileSystemHandler() {
        super(null);
    }

    @Override
    public final void log2(Level level, String message, IFileSystem fileSystem) {
        try {
            super.log2(level, message, fileSystem);
        } catch(Exception thrown) {
            // The base sink throws every message as an undeclared CorruptionException.
            final CorruptionException exception = (CorruptionException) thrown;
            LogUtil.appendRecord(level, "FSError", exception.getMessage(), exception);
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }
}
