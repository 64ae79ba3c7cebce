/*
 * Process-wide log entry point: INSTANCE passes each log2 call to delegate, which callers may
 * replace to redirect every message.
 */
package fat;

import androidx.lifecycle.AppComponents;

import com.lorsalor.fs.IFileSystem;

import java.util.logging.Level;

/**
 * Forwards log messages to a replaceable sink.
 */
public final class LogDispatcher implements LogSink {

    public static final LogDispatcher INSTANCE = new LogDispatcher();


    public LogSink delegate = new AppComponents(null);

    @Override
    public void log2(Level debug, String x, IFileSystem fs) {
        delegate.log2(debug, x, fs);
    }
}
