/*
 * Front end for crash reporting: it fetches the registered instance from the app component
 * container and turns log messages and exceptions into tasks queued on the session controller's
 * dispatcher, so the work runs through the dispatcher instead of in the caller.
 */
package app.crash.analytics;

import app.profile.AppRegistry;

import app.task.BackgroundTask;

import dispatch.Dispatcher;

import session.DataSource;
import session.ExceptionTask;
import session.LogTask;
import session.SessionController;

public final class CrashReporter {
    public final DataSource controller;

    public CrashReporter(DataSource dataSource) {
        this.controller = dataSource;
    }

    /**
     * Initializes the registry before the lookup, and throws NullPointerException rather than
     * returning null when no instance is registered.
     */
    public static CrashReporter getInstance() {
        AppRegistry appRegistry = AppRegistry.getInstance();
        appRegistry.initialize();
        CrashReporter crashReporter = (CrashReporter) appRegistry.container.get(CrashReporter.class);
        if (crashReporter != null) {
            return crashReporter;
        }
        throw new NullPointerException("FirebaseCrashlytics component is not present.");
    }

    public final void log(String str) {
        DataSource dataSource = this.controller;
        // The log timestamp is relative, in milliseconds since the data source's startTime; for
        // example, a startTime of 1000 and a clock of 4500 gives 3500.
        long currentTimeMillis = System.currentTimeMillis() - dataSource.startTime;
        SessionController sessionController = dataSource.session;
        sessionController.getClass();
        LogTask logTask = new LogTask(sessionController, currentTimeMillis, str);
        sessionController.dispatcher.enqueue(logTask);
    }

    public final void recordException(Throwable th) {
        // Null throwables are dropped silently. The time and the calling thread are captured
        // before queuing, so the record reflects where the exception was reported, not where the
        // task runs.
        if (th == null) {
            return;
        }
        SessionController sessionController = this.controller.session;
        Thread currentThread = Thread.currentThread();
        sessionController.getClass();
        ExceptionTask exceptionTask = new ExceptionTask(sessionController, System.currentTimeMillis(), th, currentThread);
        Dispatcher dispatcher = sessionController.dispatcher;
        dispatcher.getClass();
        dispatcher.enqueue(new BackgroundTask(dispatcher, 2, exceptionTask));
    }
}
