package app.tasks;

import java.util.Comparator;

import util.tasks.ComputableTask;

/**
 * Orders queued tasks (kind 23) by their ids: the task type sits in the high bits, so a lower type
 * runs first, and tasks of one type run in the order they were made.
 */
public final class TaskComparator implements Comparator<Runnable> {
    public TaskComparator(int kind) {
    }

    @Override
    public int compare(Runnable first, Runnable second) {
        return Long.compareUnsigned(((ComputableTask) first).timestamp, ((ComputableTask) second).timestamp);
    }
}
