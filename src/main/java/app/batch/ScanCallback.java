/*
 * Receives directory listings from a media scan and turns matching files into metadata entries
 * queued in pendingEntries. Each run on the task executor makes thumbnails for roughly one second,
 * delivers the finished entries as a batch and resubmits itself for the rest. onComplete marks the
 * scan done but reports finished only when the queue is empty; otherwise the run that empties the
 * queue reports it.
 */
package app.batch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import app.log.LogUtil;
import app.ui.ListingCallback;
import app.ui.TaskExecutor;
import media.metadata.FileTypeDetector;
import app.media.metadata.BaseExtractor;
import app.media.metadata.MetaFileTypes;
import storage.file.FileNode;

public final class ScanCallback implements ListingCallback, Runnable {
    public final ScanViewModel owner;
    public final long startTime;
    public final ArrayList<BaseExtractor> pendingEntries;
    /**
     * Set by onComplete; run checks it after emptying the queue, so a delayed onFinished is still
     * sent.
     */
    public boolean scanFinished;

    public ScanCallback(ScanViewModel owner) {
        this.owner = owner;
        startTime = System.currentTimeMillis();
        pendingEntries = new ArrayList<>();
    }

    @Override
    public void onComplete() {
        ScanViewModel _owner = owner;
        scanFinished = true;
        if (pendingEntries.isEmpty()) {
            _owner.onFinished();
            LogUtil.log(Level.INFO, "Scan Complete: " + (System.currentTimeMillis() - startTime));
        }
    }

    @Override
    public void onListed(FileNode[] nodes) {
        ScanViewModel _owner = owner;
        ArrayList found = new ArrayList();
        for (FileNode fileNode : nodes) {
            // A cleared scanner means the scan was cancelled
            if (_owner.scanner == null) {
                break;
            }
            // Hidden entries are skipped, and only files whose extension type shares a bit with the view
            // model's mask are kept.
            if (!fileNode.isHidden()) {
                String extensionWithoutDot = FileTypeDetector.getExtensionWithoutDot(fileNode.getName());
                // For example, a type of 0b0100 with mask 0b0110 is kept, while the same type with
                // mask 0b0001 is dropped.
                if ((MetaFileTypes.typeForExtension(extensionWithoutDot) & _owner.fileTypeMask) != 0) {
                    BaseExtractor metaFile = MetaFileTypes.createMetaFile(_owner.getApplication(), fileNode, extensionWithoutDot);
                    // createMetaFile may return null, and such files are dropped.
                    if (metaFile != null) {
                        found.add(metaFile);
                    }
                }
            }
        }
        pendingEntries.addAll(found);
        // Equal sizes mean the queue was empty before this listing, so no run is pending and one
        // is submitted. Otherwise the run already pending picks up the new entries. An empty
        // listing on an empty queue also submits a run, which delivers an empty batch.
        if (pendingEntries.size() == found.size()) {
            TaskExecutor.getInstance().submitRunnable(this, (byte) 48);
        }
    }

    @Override
    public void onError(IOException e) {
        this.owner.logError("Scan dir failed.", e);
    }

    @Override
    public void run() {
        ScanViewModel viewModel = owner;
        // A cancelled scan, with scanner cleared, stops here without delivering the queued entries
        // or onFinished.
        if (viewModel.scanner == null) return;
        long endTime = System.currentTimeMillis() + 1000;
        int i = 0;
        // The time is checked before each entry, so the first entry, if any, always gets its
        // thumbnail even on a slow pass.
        while (i < pendingEntries.size() && System.currentTimeMillis() < endTime) {
            pendingEntries.get(i).createThumbnail(viewModel.getApplication());
            i++;
        }
        // When every queued entry is done, a copy is delivered, the queue is cleared, and
        // onFinished follows if onComplete has already arrived.
        if (i == pendingEntries.size()) {
            viewModel.onBatchReady(new ArrayList(pendingEntries));
            pendingEntries.clear();
            if (scanFinished) viewModel.onFinished();
        } else {
            // Otherwise the first i entries are delivered as a copy, removed through the subList
            // view, and a new run is submitted. For example, with 50 queued and 20 done within the
            // second, 20 are delivered and 30 remain.
            List<BaseExtractor> subList = pendingEntries.subList(0, i);
            viewModel.onBatchReady(new ArrayList<>(subList));
            subList.clear();
            TaskExecutor.getInstance().submitRunnable(this, (byte) 48);
        }
    }
}
