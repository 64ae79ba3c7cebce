package filecopy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import events.EventBus;
import storage.file.FileNode;

/**
 * The batch that runs the filecopy jobs: jobs run in order on the bus's executor, and a job may
 * add further jobs (CopyMoveOperation expands a folder into mkdirs, transfers and deletes). Job
 * listeners hear each job begin and finish, error handlers each failure.
 */
public class FileOperationBatch implements Runnable {
    /** Copies or moves one file. */
    public static final JobFactory DEFAULT = (file, target, type) -> new TransferJob(file, target, type);
    private static final AtomicInteger groups = new AtomicInteger();
    private static final Logger LOGGER = Logger.getLogger("FileOperationBatch");

    public final EventBus eventBus;
    public final int groupId = groups.incrementAndGet();
    /** The jobs; guarded by its own lock. */
    public final ArrayList<Job> jobs = new ArrayList<>();
    /** The existing targets that the user chose to overwrite. */
    public final HashSet<FileNode> overwrites = new HashSet<>();
    public final ArrayList<JobListener> jobListeners = new ArrayList<>();
    public final CopyOnWriteArrayList<ErrorHandler> listeners = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<Lifecycle> observers = new CopyOnWriteArrayList<>();
    public JobFactory options = DEFAULT;
    /** The folder the batch works in and its action, set by summarize. */
    public FileNode root;
    public JobType type;
    /** The job running now, and when it began. */
    public volatile Job job;
    public volatile long startTime;
    public volatile boolean cancelled;
    public volatile boolean done;
    public volatile Exception error;

    public FileOperationBatch(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    /** Adds the job for one file: a folder is expanded when it runs, a file is one transfer or delete. */
    public final void addJob(FileNode file, FileNode destDir, JobType type) throws IOException {
        final Job newJob;
        if (type == JobType.DELETE && !file.isDirectory()) {
            newJob = new DeleteOperation(file);
        } else if (type == JobType.EXTRACT) {
            newJob = new ExtractOperation(file, destDir);
        } else if (file.isDirectory()) {
            // A folder delete is expanded too (its contents first): file systems delete only empty folders.
            newJob = new CopyMoveOperation(file, destDir != null ? destDir : file.getParent(), type, options);
        } else {
            newJob = options.createJob(file, destDir.getChild(file.getName()), type);
        }
        synchronized (jobs) {
            jobs.add(newJob);
        }
    }

    public final void addMkdir(FileNode dir) {
        synchronized (jobs) {
            jobs.add(new MkdirJob(dir));
        }
    }

    /** Job listeners are kept in ascending getOrder(). */
    public final void addListener(JobListener listener) {
        synchronized (jobListeners) {
            int i = 0;
            while (i < jobListeners.size() && jobListeners.get(i).getOrder() <= listener.getOrder()) {
                i++;
            }
            jobListeners.add(i, listener);
        }
    }

    /** Totals the jobs for the action on root, e.g. for the confirm dialog and the space check. */
    public final TransferStats summarize(FileNode root, JobType type) throws IOException {
        this.root = root;
        this.type = type;
        final TransferStats stats = new TransferStats(root, type);
        synchronized (jobs) {
            for (Job each : jobs) {
                each.collect(stats);
            }
        }
        return stats;
    }

    public final void cancel(boolean interrupt) {
        cancelled = true;
    }

    public final void startJob(Job started) {
        job = started;
        startTime = System.currentTimeMillis();
        for (JobListener listener : snapshot()) {
            listener.onBegin(started);
        }
    }

    public final void finishJob(Job finished) {
        for (JobListener listener : snapshot()) {
            listener.onFinish(finished);
        }
    }

    private ArrayList<JobListener> snapshot() {
        synchronized (jobListeners) {
            return new ArrayList<>(jobListeners);
        }
    }

    /** Runs the jobs, including those added while running, until done, cancelled or failed. */
    @Override
    public void run() {
        try {
            for (int i = 0; !cancelled; i++) {
                final Job next;
                synchronized (jobs) {
                    if (i >= jobs.size()) {
                        break;
                    }
                    next = jobs.get(i);
                }
                if (next instanceof TransferJob && !((TransferJob) next).prepare(this)) {
                    continue;
                }
                startJob(next);
                try {
                    next.execute2(this);
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, next.toString(), e);
                    boolean handled = false;
                    for (ErrorHandler handler : listeners) {
                        handled |= handler.handleError(next, e);
                    }
                    error = e;
                    if (!handled) {
                        break;
                    }
                } finally {
                    finishJob(next);
                }
            }
        } catch (IOException | RuntimeException e) {
            error = e;
        } finally {
            done = true;
        }
    }
}
