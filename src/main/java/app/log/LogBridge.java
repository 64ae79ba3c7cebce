package app.log;

import report.ErrorReporter;

import app.crash.analytics.CrashReporter;

/**
 * Sends each line and error first to the base reporter, then to CrashReporter. Lines go there as
 * "tag: message".
 */
public final class LogBridge extends ErrorReporter{


    @Override
    public void log(String tag, String message){
        super.log(tag, message);
        CrashReporter.getInstance()
                .log(tag + ": " + message);
    }

    @Override
    public void logError(Throwable r){
        super.logError(r);
        CrashReporter.getInstance()
                .recordException(r);
    }
}
