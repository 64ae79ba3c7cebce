package androidx.lifecycle;

import com.lorsalor.fs.IFileSystem;

import fat.CorruptionException;
import fat.LogSink;

import java.util.logging.Level;

/**
 * The app's default file-system log sink (R8 had merged it into k0_2, whose A was log2): every
 * message becomes a CorruptionException naming the level and the file system's class.
 * LoggingFileSystemHandler extends it; fat.LogDispatcher starts with one.
 */
public class AppComponents implements LogSink {

    public AppComponents(Object unused) {
    }

    @Override
    public void log2(Level level, String str, IFileSystem iFileSystem) {
        try {
            StringBuilder sb = new StringBuilder(level.toString());
            sb.append(' ');
            sb.append(str);
            if (iFileSystem != null) {
                sb.append(' ');
                sb.append(iFileSystem.getClass().getName());
            }
            throw new CorruptionException(sb.toString());
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
