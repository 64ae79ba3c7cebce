/*
 * Base state for a confirmation step, holding the job type index and the prepared batch to run.
 */
package app.batch;

import filecopy.FileOperationBatch;

public abstract class ConfirmMessage extends ActionState {

    final public int type;
    public final FileOperationBatch job;

    public ConfirmMessage(final int type, final FileOperationBatch job) {
        super("Confirm");
        this.type = type;
        this.job = job;
    }

}
