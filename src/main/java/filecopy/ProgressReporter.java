/*
 * Polls the current job on one background thread every 500 ms and calls report whenever the file
 * name or percent has changed. onBegin and onFinish set the job and a fallback percent of 0 or
 * 100, used for jobs that are not a ProgressSource. handleError clears the job so polling stops
 * reporting. start creates the scheduler only if none exists; stop shuts it down when decrementing
 * users reaches zero.
 */
package filecopy;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ProgressReporter implements Runnable, Lifecycle, JobListener, ErrorHandler {
    public final int periodMs = 500;
    public final AtomicInteger users;

    public ScheduledFuture future;
    public ScheduledExecutorService scheduler;
    public String lastName;
    public byte lastState;
    public Job current;
    public byte pendingState;

    public ProgressReporter() {
        users = new AtomicInteger(0);
    }

    public abstract void report(final byte percent, final String name);

    @Override
    public final void onBegin(final Job job) {
        current = job;
        pendingState = 0;
    }

    @Override
    public final void onFinish(final Job job) {
        pendingState = 100;
    }

    @Override
    public final int getOrder() {
        return 9;
    }

    @Override
    public final void run() {
        Job job = current;
        if (job != null) {
            byte percent;
            if (job instanceof ProgressSource) {
                percent = ((ProgressSource) job).getPercent();
            } else {
                percent = pendingState;
            }

            String curName = job.getFileName();
            // Names are compared by reference, so an equal but distinct string still triggers a
            // report.
            if (curName != lastName || percent != lastState) {
                report(percent, curName);
                lastName = curName;
                lastState = percent;
            }
        }
    }

    @Override
    public void stop(final FileOperationBatch mutex) {
        if (users.decrementAndGet() == 0) {
            future.cancel(true);
            scheduler.shutdown();
            scheduler = null;
        }
    }

    @Override
    public void start(final FileOperationBatch m) {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            final int mss = periodMs;
            // The first poll runs after half a period, 250 ms, then every 500 ms.
            future = scheduler.scheduleAtFixedRate(this, mss / 2, mss, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public boolean handleError(final Job job, final IOException ex) {
        // With current cleared, run skips reporting until the next onBegin; the true result goes
        // back to the caller.
        current = null;
        return true;
    }
}
