/*
 * Runs each command synchronously on the calling thread; INSTANCE is one shared, stateless
 * executor.
 */
package util.tasks;

import java.util.concurrent.Executor;

/**
 * The direct Executor service.
 *
 * @noinspection unused
 */
public final class DirectExecutor implements Executor {

  public static final DirectExecutor INSTANCE = new DirectExecutor();

  @Override
  public final void execute(Runnable command) {
    command.run();
  }
}
