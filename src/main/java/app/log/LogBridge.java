package app.log;

import report.ErrorReporter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Sends each line and error first to the base reporter, then to Crashlytics. Lines go there as
 * "tag: message".
 */
public final class LogBridge extends ErrorReporter{


    @Override
    public void log(String tag, String message){
        super.log(tag, message);
        FirebaseCrashlytics.getInstance()
                .log(tag + ": " + message);
    }

    @Override
    public void logError(Throwable r){
        super.logError(r);
        FirebaseCrashlytics.getInstance()
                .recordException(r);
    }
}
