/*
 * Builds the text shown before a prepared batch runs. It holds the stats root path, a files line
 * and, when folders are involved, a folders line.
 */
package app.batch;

import android.app.Application;

import com.lanmebex.nexususb.importer.R;

import app.media.metadata.MediaEntry;
import app.util.MediaUtils;
import filecopy.FileOperationBatch;
import filecopy.TransferStats;

import java.util.List;

public final class CopySummaryConfirm extends ConfirmMessage {

    public final String summary;

    public CopySummaryConfirm(final int typeIndex, final List<MediaEntry> files,
                              final FileOperationBatch selectedJob, final TransferStats stats,
                              final Application ctx) {
        super(typeIndex, selectedJob);
        final StringBuilder builder = new StringBuilder();
        builder.append(stats.root.getPath()).append('\n');
        // A single selected entry counted as one file with no folders shows its name. Otherwise
        // the file count is shown: 12 files in 3 folders gives a files line of 12, then a folders
        // line of 3.
        if ((files.size() == 1) && (stats.fileCount == 1) && (stats.dirCount == 0)) {
            builder.append(MediaUtils.labelWithValue(R.string.files, ctx,
                    files.get(0).getName()));
        } else {
            builder.append(MediaUtils.labelWithValue(R.string.files, ctx,
                    stats.fileCount));
        }
        // The newline is appended even when no folders line follows.
        builder.append('\n');
        if (stats.dirCount > 0) {
            builder.append(MediaUtils.labelWithValue(R.string.folders, ctx, stats.dirCount));
        }
        summary = builder.toString();
    }

}
