/*
 * Lets a copy loop poll whether it should stop early.
 */
package io.pipe;

import common.ErrorReporter;

public interface Cancellable {
    ErrorReporter NEVER_CANCELLED = new ErrorReporter(9);

    boolean isCancelled();
}
