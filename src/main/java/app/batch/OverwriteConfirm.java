/*
 * A confirmation state that asks the user to review overwrites, carrying the batch stats with its
 * pending list.
 */
package app.batch;

import filecopy.FileOperationBatch;
import filecopy.TransferStats;

public final class OverwriteConfirm extends ConfirmMessage {

    public final TransferStats stats;

    public OverwriteConfirm(final int typeIndex, final FileOperationBatch selectedJob,
                            final TransferStats stats) {
        super(typeIndex, selectedJob);
        this.stats = stats;
    }

}
