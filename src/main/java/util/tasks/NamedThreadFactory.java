package util.tasks;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread factory with a name prefix.
 *
 * @noinspection unused
 */
public final class NamedThreadFactory implements ThreadFactory {

  public final int priority;
  public final String prefix;
  /**
   * Starts at 1, so threads are named "name-1", "name-2"; atomic, so concurrent calls never reuse
   * a number.
   */
  public final AtomicInteger counter = new AtomicInteger(1);

  public NamedThreadFactory(String name, int priority) {
    // The separator is appended once here instead of for every thread.
    prefix = name.concat("-");
    this.priority = priority;
  }

  /**
   * Creates a new named thread.
   *
   * @param runnable the Runnable to execute in the new Thread
   *
   * @return a new named thread
   */
  @Override
  public final Thread newThread(Runnable runnable) {
    var thread = new Thread(runnable, prefix + counter.getAndIncrement());
    thread.setPriority(priority);
    return thread;
  }
}
