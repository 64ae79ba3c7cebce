package report;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports lines, values and errors that the app wants to keep. The base writes them to
 * java.util.logging; NexusUsbApplication installs LogBridge, which also forwards them.
 */
public class ErrorReporter {
    public static ErrorReporter instance;

    public static ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    public void log(String tag, String message) {
        Logger.getLogger(tag).info(message);
    }

    public void logError(Throwable error) {
        Logger.getLogger("ErrorReporter").log(Level.WARNING, error.toString(), error);
    }

    public void report(Throwable error) {
        logError(error);
    }

    public void putValue(String key, String value) {
        log(key, value);
    }
}
