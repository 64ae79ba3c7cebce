/*
 * Runs as a background task that turns a selection of media entries into a file operation batch
 * for one job type, then sets the next state on the parent view model. ZIP bundles all selected
 * files into one archive job inside the file source's current item. Other types add one job per
 * entry, each into a folder chosen by the file source. After summarizing, it posts a no-space
 * error, a copy summary to confirm or an overwrite review, or it starts the transfer. The
 * cancelled flag is checked between steps so that a cancelled task posts no state.
 */
package app.batch;

import android.content.Context;

import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.R;

import app.media.metadata.MediaEntry;
import app.media.metadata.TypedMediaEntry;
import events.EventBus;
import filecopy.FileOperationBatch;
import filecopy.JobType;
import filecopy.TransferStats;
import filecopy.ZipJob;
import media.metadata.FileTypeDetector;
import app.common.SwitchComparator;
import storage.file.FileNode;
import util.tasks.AbstractCancelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CreateJobTask extends AbstractCancelable implements Runnable {

    public final Integer typeIndex;
    public final List<MediaEntry> files;
    public final FileSource fileSource;
    public final boolean confirm;
    public final ActionViewModel parent;

    public CreateJobTask(Integer typeIndex, ArrayList<MediaEntry> files, FileSource fileSource, boolean confirm, ActionViewModel parent) {
        this.typeIndex = typeIndex;
        this.files = files;
        this.fileSource = fileSource;
        this.confirm = confirm;
        this.parent = parent;
    }

    @Override
    public final void run() {
        if (cancelled) {
            return;
        }
        // typeIndex is an ordinal into JobType, so a value outside its range throws here.
        final JobType jobType = JobType.values()[typeIndex];
        FileOperationBatch batch = new FileOperationBatch(EventBus.getInstance());
        final NexusUsbApplication app = (NexusUsbApplication) parent.getApplication().getApplicationContext();
        // Each batch starts from the application's default options for its job type.
        batch.options = app.getDefaultOptions(jobType);
        try {
            if (jobType == JobType.ZIP) {
                final List<FileNode> fileList = new ArrayList<>(files.size());
                for (final MediaEntry file : files) {
                    if (cancelled) {
                        return;
                    }
                    fileList.add(file.file);
                }
                // The ZIP branch reads the first entry, so it needs a non-empty selection.
                final MediaEntry first = files.get(0);
                String zipName;
                // One file names the archive from FileTypeDetector.getBaseName of its name.
                // Several files use the first entry's parent folder name, and a parent whose name
                // is just the separator gives files.zip.
                if (files.size() == 1) {
                    zipName = FileTypeDetector.getBaseName(first.getName());
                } else {
                    TypedMediaEntry parent = new TypedMediaEntry(first.file.getParent(), (byte) 16);
                    zipName = parent.getName();
                    if (FileNode.SEPARATOR.equals(zipName)) {
                        zipName = "files";
                    }
                }
                zipName += ".zip";
                // The archive is created as a child of the file source's current item.
                final FileNode destination = fileSource.getCurrentItem().getChild(zipName);
                synchronized (batch.jobs) {
                    batch.jobs.add(new ZipJob(fileList, destination));
                }
            } else {
                for (final MediaEntry entry : files) {
                    if (cancelled) {
                        return;
                    }
                    final FileNode fileNode = entry.file;
                    // Each entry gets its own destination folder from the file source, and addJob
                    // pairs it with the source node for the job type.
                    FileNode destDir = fileSource.loadItem(entry);
                    batch.addJob(fileNode, destDir, jobType);
                }
            }
            // These stats drive the space check, the summary text and the overwrite review that
            // follow.
            final TransferStats stats = batch.summarize(fileSource.getCurrentItem(), jobType);
            if (cancelled) {
                return;
            }
            // Only a negative bytesTotal triggers the space check; its magnitude is the needed
            // byte count. E.g. bytesTotal -500 against 400 from getFreeSpace() gives the no-space
            // error and nothing runs.
            if (stats.bytesTotal < 0) {
                FileNode dest = fileSource.getCurrentItem();
                final long freeSpace = dest.getFreeSpace();
                if (freeSpace < -stats.bytesTotal) {
                    //Show not enough space message
                    final IFileSystem fsDest = parent.fileSystem;
                    final Context context = parent.getApplication();
                    // With no file system on the parent, the unknown string resource names the
                    // destination.
                    final String name = (fsDest != null) ? fsDest.getName() : context.getString(R.string.unknown);
                    // The format receives the destination name, the needed bytes and the free
                    // bytes, in that order.
                    final String message = context.getString(R.string.noSpace, name,
                            Math.abs(stats.bytesTotal), freeSpace);
                    ErrorState error = new ErrorState(message, null);
                    // It returns whether or not the state was set, so a failed space check never
                    // runs the batch.
                    if (!cancelled) {
                        parent.setState(error);
                    }
                    return;
                }
            }

            //Show confirm dialog
            if (confirm) {
                CopySummaryConfirm confirmDialog = new CopySummaryConfirm(typeIndex, files, batch, stats,
                        parent.getApplication());
                if (!cancelled) {
                    parent.setState(confirmDialog);
                }
                return;
            } else if (stats.pending != null) {
                Collections.sort(new ArrayList(stats.pending), new SwitchComparator(25));
                OverwriteConfirm overwriteConfirm = new OverwriteConfirm(typeIndex, batch, stats);
                if (!cancelled) {
                    parent.setState(overwriteConfirm);
                }
                return;
            }
            if (!cancelled) {
                // The batch runs directly only when no confirmation or overwrite review is needed,
                // and it uses the parent's pending action.
                parent.runTransfer(parent.pendingAction, batch);
            }
        } catch (final IOException e) {
            // An IOException while building or summarizing is only logged through the parent, and
            // no new state is posted.
            parent.logError("Create Job Failed.", e);
        }
    }

    @Override
    public final String toString() {
        // Debug text made of the job type index and the file source.
        return typeIndex + " " + fileSource;
    }

}
