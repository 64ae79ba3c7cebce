package app.ui;

import com.lorsalor.fs.IFileSystem;

import java.util.logging.Level;

import androidx.lifecycle.AppComponents;
import app.crash.analytics.CrashReporter;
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
        } catch(CorruptionException exception) {
            LogUtil.appendRecord(level, "FSError", exception.getMessage(), exception);
            CrashReporter.getInstance().recordException(exception);
        }
    }
}
