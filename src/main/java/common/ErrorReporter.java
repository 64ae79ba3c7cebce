package common;

import io.pipe.Cancellable;

/** Kind 9 (Cancellable.NEVER_CANCELLED): a Cancellable that is never cancelled. */
public final class ErrorReporter implements Cancellable {
    public final int kind;

    public ErrorReporter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }
}
