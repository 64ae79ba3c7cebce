package events;

import filecopy.FileOperationBatch;
import filecopy.Lifecycle;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's job bus (not greenrobot's): a batch posted here runs on the bus's executor, and every
 * registered Lifecycle listener is told when it starts and when it stops. The shared instance runs
 * on a cached pool, which also serves the copy pipes (getExecutor); providers and WebDAV use their
 * own bus over a direct executor, so the batch runs in the calling thread.
 */
public final class EventBus {
    static EventBus instance;

    public final Executor executor;
    public final CopyOnWriteArrayList<Lifecycle> listeners = new CopyOnWriteArrayList<>();
    /** The running batch, or the last one run (the progress snack shows it). */
    public volatile FileOperationBatch current;
    /** Batches posted and not started yet. */
    public final java.util.concurrent.ConcurrentLinkedQueue<FileOperationBatch> queue =
            new java.util.concurrent.ConcurrentLinkedQueue<>();

    public EventBus(Executor executor) {
        this.executor = executor;
    }

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            ExecutorService pool = Executors.newCachedThreadPool();
            instance = new EventBus(pool);
        }
        return instance;
    }

    public static EventBus getDefault() {
        return getInstance();
    }

    public static Executor getExecutor() {
        return getInstance().executor;
    }

    public void register(Lifecycle listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(Lifecycle listener) {
        listeners.remove(listener);
    }

    /**
     * Runs the batch on the executor between the listeners' start and stop.
     */
    public void post(final FileOperationBatch batch) {
        queue.add(batch);
        executor.execute(() -> {
            queue.remove(batch);
            current = batch;
            for (Lifecycle listener : listeners) {
                listener.start(batch);
            }
            try {
                batch.run();
            } finally {
                for (Lifecycle listener : listeners) {
                    listener.stop(batch);
                }
            }
        });
    }

    public void start(FileOperationBatch batch) {
        post(batch);
    }
}
