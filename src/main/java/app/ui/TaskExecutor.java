/*
 * Holds one lazily created, shared pair of executors, each with at most one thread, that run
 * ComputableTask wrappers in the order set by a shared priority-queue comparator. Every task gets
 * a 64-bit id from nextTaskId that packs a type byte above a running sequence number.
 * submitRequest picks the type from the decode source and uses it to choose the executor, and
 * cancelTask shifts the type back out of the task's timestamp to know which executor to remove it
 * from. submitCallable and submitRunnable always use the main executor.
 */
package app.ui;

import java.util.concurrent.Callable;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import app.decoder.DecoderRegistry;
import app.media.image.DecodeParams;
import app.media.image.DecodeTask;
import app.media.metadata.BaseExtractor;
import app.media.metadata.BitmapRequest;
import app.media.metadata.MetadataReader;
import app.tasks.TaskComparator;
import image.decode.MemoryCache;
import image.decode.WebpEncodingTask;
import media.metadata.ImageInfoWrapper;
import util.tasks.ComputableTask;
import util.tasks.NamedThreadFactory;
import util.tasks.TaskCallback;
import util.tasks.WeakCallbackTask;

/**
 * Runs background tasks on a main and a slow executor and allows queued tasks to be removed.
 */
public final class TaskExecutor {

    public final ThreadPoolExecutor mainExecutor, slowExecutor;

    /** Counts up to be a unique id for each task */
    public final AtomicLong sequence = new AtomicLong(0L);

    public static TaskExecutor instance;

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized TaskExecutor getInstance() {
        TaskExecutor result = instance;
        if(result == null) {
            instance = result = new TaskExecutor();
        }
        return result;
    }

    public static ComputableTask createTask(long taskId, Callable callable, TaskCallback callback) {
        if(callback == null) {
            return new ComputableTask(taskId, callable);
        } else {
            return new WeakCallbackTask(taskId, callable, callback);
        }
    }

    /**
     * Whatever taskType is passed, the task is queued on the main executor; the type is only
     * recorded in the id.
     */
    public final ComputableTask submitCallable(Callable task, byte taskType, TaskCallback callback) {
        ComputableTask task2 = createTask(nextTaskId(taskType), task, callback);
        mainExecutor.execute(task2);
        return task2;
    }

    public final ComputableTask submitRequest(BaseExtractor extractor, DecodeParams decodeParams,
                                              TaskCallback callback) {
        ImageInfoWrapper wrapper = extractor.currentResult();
        ImageInfoWrapper emptyWrapper = ImageInfoWrapper.DEFAULT;
        byte taskType;
        Callable task;
        // DEFAULT is compared by identity and marks an extractor with no usable result; then only
        // a MetadataReader can supply one from its exif directory, and anything else returns null
        // without queuing a task.
        if(wrapper == emptyWrapper) {
            if(!(extractor instanceof MetadataReader)) {
                return null;
            }
            MetadataReader exifTask = (MetadataReader) extractor;
            wrapper = exifTask.wrapExtractor(exifTask.exifDirectory);
            if(wrapper == emptyWrapper) {
                return null;
            } else {
                //Sources of type 0 go to the slow executor
                taskType = (byte) (wrapper.reader.getSourceType() == 0 ? 53 : 18);
                // The decode task is not run directly but wrapped in a WebpEncodingTask together
                // with the reader.
                DecodeTask decodeTask = DecoderRegistry.createDecodeTask(wrapper,
                  new BitmapRequest(decodeParams, wrapper.info.getRotation(), null));
                task = new WebpEncodingTask(decodeTask, exifTask);
            }
        } else {
            // The extractor's own result is rewrapped with a MemoryCache around its reader before
            // decoding, and the source type is checked on that new wrapper's reader.
            ImageInfoWrapper imageInfoWrapper = new ImageInfoWrapper(wrapper.info,
              new MemoryCache(extractor, wrapper.reader));
            taskType = (byte) (imageInfoWrapper.reader.getSourceType() == 0 ? 53 : 18);
            task = DecoderRegistry.createDecodeTask(imageInfoWrapper,
              new BitmapRequest(decodeParams, wrapper.info.getRotation(), null));
        }
        ComputableTask computableTask = createTask(nextTaskId(taskType), task, callback);
        // Every task not of type 18 goes to the slow executor; the only other type this method
        // produces is 53.
        if(taskType == 18) {
            mainExecutor.execute(computableTask);
        } else {
            slowExecutor.execute(computableTask);
        }
        return computableTask;
    }

    /**
     * Removes a queued task from its executor
     * @param task The task to cancel
     * @return True if the task was in the queue and removed
     */
    public final boolean cancelTask(ComputableTask task) {
        long timestamp = task.timestamp;
        // 0x37 is 55, so the shift drops the sequence bits and the byte cast keeps the type; e.g.
        // type 53 gives an id of 53<<55 plus the sequence, which shifts back to 53.
        byte taskType = (byte) (timestamp >> 0x37);
        if (taskType == 53) {
            return slowExecutor.remove(task);
        } else {
            return mainExecutor.remove(task);
        }
    }

    /** The task type is stored above bit 55, the sequence number below it */
    public final long nextTaskId(byte taskType) {
        // The sequence occupies bits 0 to 54 and the masked type bits 55 to 62, e.g. type 18 with
        // sequence 7 gives 18<<55 | 7; ids stay distinct and decodable while the sequence is below
        // 2^55.
        return sequence.getAndIncrement() | (((long) taskType) & 0xFF) << 0x37;
    }

    public final ComputableTask submitRunnable(Runnable runnable, byte taskType) {
        ComputableTask computableTask = new ComputableTask(runnable, nextTaskId(taskType));
        mainExecutor.execute(computableTask);
        return computableTask;
    }

    public TaskExecutor() {
        TaskComparator comparator = taskComparator;
        // The main pool always keeps its single thread, while the slow pool has core size 0 and
        // lets its one thread end after 5 idle minutes. Both queues use the shared comparator, so
        // waiting tasks run in its order rather than in submission order.
        mainExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.HOURS,
          new PriorityBlockingQueue(4, comparator), new NamedThreadFactory("MainIo", 5));
        slowExecutor = new ThreadPoolExecutor(0, 1, 5, TimeUnit.MINUTES,
          new PriorityBlockingQueue(4, comparator), new NamedThreadFactory("SlowIo", 5));
    }

    /**
     * Static, so it is initialised when the class loads and is ready before the constructor reads
     * it, even though it is declared below the constructor.
     */
    public static final TaskComparator taskComparator = new TaskComparator(23);
}
