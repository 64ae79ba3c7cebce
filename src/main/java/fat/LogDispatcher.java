package fat;

import androidx.lifecycle.k0_2;

import com.lorsalor.fs.IFileSystem;

import java.util.logging.Level;

/**
 * Forwards log messages to a replaceable sink.
 */
public final class LogDispatcher implements LogSink {

    /**
     * Shared instance; assigning delegate redirects every message sent through it.
     */
    public static final LogDispatcher INSTANCE = new LogDispatcher();


    public LogSink delegate = new k0_2(null);

    @Override
    public void log2(Level debug, String x, IFileSystem fs) {
        delegate.log2(debug, x, fs);
    }
}
