/*
 * TaskRunnable runs one of three jobs, chosen by taskKind, and the meaning of the four Object
 * fields changes with that kind. For FILE_ITEM it takes one media entry, either a prioritized one
 * from its concurrent map or the last one in its SparseArray, parses it, builds a thumbnail,
 * replaces the item in the list owner and resubmits the list task's pending runnable until nothing
 * is left or the task is cancelled. For FM_RE_FILE it finds the first free "base (n)" name beside
 * an existing file, moves a document there and can delete a second document. Any other kind syncs
 * a mirror file back onto its source FileNode once the descriptor is no longer valid, and
 * otherwise hands itself back to the MirrorFileProvider to be scheduled again.
 */
package app.task2;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;


import filecopy.FileOperationBatch;
import filecopy.JobType;

import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.MirrorFileProvider;


import app.util2.AppUtils;


import app.log.LogUtil;

import ui.photo.MessageDialogFragment;

import events.EventBus;


import media.metadata.FileTypeDetector;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.storage.docs.DocumentUriFile;

import app.media.metadata.BaseExtractor;
import app.media.metadata.MetaFileTypes;
import app.media.metadata.TypedMediaEntry;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;


import app.ui.TaskExecutor;

import app.batch.ActionViewModel;
import app.batch.FileListTask;

import storage.file.FileNode;

/**
 * Runnable that performs one of several operations, selected by its kind.
 */
public final class TaskRunnable implements Runnable {
    /** An operation on a menu item.*/
    private static final int MENU_CALLBACK = 0;
    private static final int SEND_OPERATION = 1;
    private static final int ASYNC_OPERATION = 2;
    /** Connection to remote host. */
    private static final int REMOTE_ACCESS = 3;
    private static final int LOCAL_ENTRY = 4;
    private static final int LOCAL_BUNDLE = 5;
    /** Logs an error event. */
    private static final int ERROR_MESSAGE = 6;
    private static final int FM_REQUEST = 7;
    /** Parses one pending media entry of a file list. */
    private static final int FILE_ITEM = 8;
    /** Moves a document next to an existing file under a free name. */
    private static final int FM_RE_FILE = 9;
    /** Which operation this task runs. */
    public final int taskKind;
    /** Object the operation belongs to. */
    public final Object owner;
    /**
     * Role depends on taskKind: for FILE_ITEM the map of prioritized entries, for FM_RE_FILE the
     * ActionViewModel, and otherwise the source FileNode.
     */
    public final Object firstArg;
    /**
     * For FILE_ITEM the SparseArray of entries still to parse, for FM_RE_FILE the path of the
     * existing file, and otherwise the mirror File.
     */
    public final Object secondArg;
    /**
     * For FILE_ITEM the Application, for FM_RE_FILE the Uri of the document to move, and otherwise
     * a FileDescriptor whose validity decides between syncing and rescheduling.
     */
    public final Object context;

    /**
     * General constructor, used for the mirror-sync kind, where owner must be a
     * MirrorFileProvider.
     */
    public TaskRunnable(Object owner, Object firstArg, Object secondArg, Object context, int taskKind) {
        this.taskKind = taskKind;
        this.owner = owner;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.context = context;
    }

    /**
     * The priority map starts empty, so until other code puts entries into it, each run takes the
     * last entry of the SparseArray.
     */
    public TaskRunnable(SparseArray asyncMap, FileListTask uc, Application asyncApp) {
        taskKind = FILE_ITEM;
        secondArg = asyncMap;
        owner = uc;
        context = asyncApp;
        firstArg = new ConcurrentHashMap<>();
    }

    /**
     * The optional action Uri is stored in owner and is deleted after the move when it is not
     * null.
     */
    public TaskRunnable(ActionViewModel viewModel, String destName, Uri baseUri, Uri action) {
        taskKind = FM_RE_FILE;
        firstArg = viewModel;
        secondArg = destName;
        context = baseUri;
        owner = action;
    }

    @Override
    public void run() {
        switch (taskKind) {
            case FILE_ITEM: {
                ConcurrentHashMap<?, ?> watchMap = (ConcurrentHashMap<?, ?>) firstArg;
                SparseArray items = (SparseArray) this.secondArg;
                Integer index = null;

                // Take pending entries until a typed media entry still listed is found.
                while (true) {
                    TypedMediaEntry nextCandidate;
                    Enumeration<?> left;
                    // Removes whichever key the enumeration yields first; ConcurrentHashMap sets
                    // no order, so prioritized entries are not taken in insertion order.
                    if (!watchMap.isEmpty() && (left = watchMap.keys()).hasMoreElements()) {
                        nextCandidate = (TypedMediaEntry) watchMap.remove(left.nextElement());
                    } else {
                        nextCandidate = null;
                    }
                    if (nextCandidate == null) {
                        // Nothing prioritized is left: continue with the last listed entry.
                        int size = items.size();
                        if (size > 0) {
                            // With 5 listed entries, index becomes 4, so the list is worked from
                            // its end towards its start.
                            index = size - 1;
                        }
                        break;
                    }
                    // Only an entry with at least one of the low three flag bits set is
                    // used; any other pending entry is dropped and the next one is tried.
                    if ((nextCandidate.getType() & 7) == 0) {
                        continue;
                    }
                    // SparseArray.indexOfValue compares by reference, so a pending entry that is
                    // no longer listed gives -1, is dropped, and the loop tries the next one.
                    int position = items.indexOfValue(nextCandidate);
                    if (position >= 0) {
                        index = position;
                        break;
                    }
                }

                // Null here means no usable prioritized entry and an empty list, which ends the
                // whole list task.
                if (index == null) {
                    ((FileListTask) owner).owner.onFinished();
                    break;
                }
                // The key is read before removeAt so that replaceItem can still address the
                // entry's original slot.
                int key = items.keyAt(index);
                TypedMediaEntry entry = (TypedMediaEntry) items.valueAt(index);
                items.removeAt(index);

                final FileNode node = entry.file;
                final String extension = FileTypeDetector.getExtensionWithoutDot(node.getName());
                BaseExtractor parsedFile = MetaFileTypes.createMetaFile((Context) context, node, extension);
                // A file no extractor handles is reported to Crashlytics with its extension and
                // type, and processing still goes on to the next entry.
                if (parsedFile == null) {
                    FirebaseCrashlytics.getInstance().recordException(new IOException("Unparsed media type: "
                            + extension + " :"
                            + (int) entry.getType()));
                } else {
                    parsedFile.createThumbnail((Context) this.context);
                }

                FileListTask uc = (FileListTask) owner;

                if (parsedFile != null) {
                    // Only a parsed file replaces the item; an unparsed entry stays removed from
                    // the pending list and keeps its old listing.
                    uc.owner.replaceItem(new TypedMediaEntry(parsedFile.file, parsedFile.getType()), key, parsedFile);
                }
                if (!uc.cancelled) {
                    // Schedule the next entry.
                    TaskRunnable wi = uc.pending;
                    // Throws NullPointerException here, before anything is submitted, if no
                    // pending runnable is set.
                    wi.getClass();
                    TaskExecutor executor = TaskExecutor.getInstance();
                    // The byte given to the executor is 48 when the pending task has no
                    // prioritized entries left and 19 when it still has some.
                    executor.submitRunnable(wi, ((ConcurrentHashMap) wi.firstArg).isEmpty() ? (byte) 48 : (byte) 19);
                }
                break;
            }

            case FM_RE_FILE: {
                ActionViewModel provider = (ActionViewModel) firstArg;
                Application app = provider.getApplication();
                try {
                    // A failure to resolve the path ends up in the IOException handler and is
                    // logged through the view model.
                    FileNode existing = ((NexusUsbApplication) ((ActionViewModel) firstArg).getApplication()).getFileSystemManager().resolveFile((String) secondArg);
                    DocumentUriFile source = new DocumentUriFile((Uri) context, app);
                    FileNode group = existing.getParent();
                    String name = existing.getName();
                    String base = FileTypeDetector.getBaseName(name);
                    final String ext = FileTypeDetector.getExtension(name);
                    // Look for the first free "name (n).ext".
                    for (int tryIndex = 1; tryIndex < 99; tryIndex++) {
                        FileNode outName = group.getChild(base + " (" + tryIndex + ")" + ext);
                        if (!outName.exists()) {
                            EventBus bus = EventBus.getInstance();
                            bus.getClass();
                            FileOperationBatch batch = new FileOperationBatch(bus);
                            JobType type = JobType.MOVE;
                            // The job is appended under the list's own monitor, not through
                            // addJob, so other threads that use batch.jobs see a consistent list.
                            synchronized (batch.jobs) {
                                batch.jobs.add(batch.options.createJob(source, outName, type));
                            }
                            // The extra document is queued as a DELETE after the MOVE, so it is
                            // removed only as part of the same batch.
                            if ((Uri) owner != null) {
                                batch.addJob(new DocumentUriFile((Uri) owner, app), null, JobType.DELETE);
                            }
                            // The batch is summarized with the target folder and MOVE type before
                            // provider.runTransfer hands it over for running.
                            batch.summarize(group, type);
                            provider.runTransfer(1, batch);
                            break;
                        }
                    }
                } catch (IOException error) {
                    provider.logError("Resolve failed", error);
                }
                break;
            }

            default: {
                final MirrorFileProvider owner = (MirrorFileProvider) this.owner;
                // A descriptor that is still valid means the mirror is presumably still open, so
                // the task is rescheduled instead of synced.
                if (!((FileDescriptor) this.context).valid()) {
                    // Copy the mirror back to its source.
                    final File meta = MirrorFileProvider.metaFileOf((File) secondArg);
                    try {
                        // Interning makes equal paths share one String object, so every task for
                        // the same mirror file locks the same monitor.
                        String lock = ((File) secondArg).getAbsolutePath().intern();
                        synchronized (lock) {
                            // The meta file holds the source time first and the mirror time
                            // second, as recorded at the last sync.
                            final ByteBuffer data = MirrorFileProvider.readMeta(meta);
                            final long sourceTime = data.getLong();
                            final long mirrorTime = data.getLong();
                            // Only a changed mirror is written back, and only onto an unchanged source.
                            if (((File) secondArg).lastModified() != mirrorTime) {
                                if (((FileNode) firstArg).getLastModified() == sourceTime) {
                                    FileInputStream mirrorIn;
                                    FileChannel mirror = null;
                                    FileChannel sink = null;
                                    try {
                                        mirrorIn = new FileInputStream((File) secondArg);
                                        mirror = mirrorIn.getChannel();
                                        sink = ((FileNode) firstArg).openWriteChannel();
                                        owner.copyChannel(mirror, sink);
                                    } finally {
                                        AppUtils.closeQuietly(mirror);
                                        AppUtils.closeQuietly(sink);
                                    }
                                    // Recording fresh timestamps after the copy stops the next run
                                    // from copying the same mirror again.
                                    MirrorFileProvider.writeMeta((FileNode) firstArg, (File) secondArg, meta);
                                } else {
                                    LogUtil.log(Level.WARNING, "Source file changed.  Aborting sync.");
                                }
                            }
                        }
                    } catch (IOException error) {
                        // Notify user.
                        ((NexusUsbApplication) owner.getContext().getApplicationContext())
                                .getDialogFragmentShower()
                                .show(MessageDialogFragment.newInstance(Integer.MIN_VALUE, ((FileNode) firstArg).getName(), error.getMessage()),
                                        "syncError");
                        LogUtil.appendRecord(Level.SEVERE, "Failed to update source", null, error);
                    }
                } else {
                    // The provider receives this same runnable, so it keeps all its arguments for
                    // the next attempt.
                    owner.scheduleSync(this);
                }
                break;
            }
        }
    }

    @Override
    public String toString() {
        switch (taskKind) {
            case FILE_ITEM: {
                final SparseArray map = (SparseArray) this.secondArg;
                // The tag names the last listed entry, the one the next run takes when no
                // prioritized entry is waiting, or "done" once the list is empty.
                final String tag = (map.size() == 0) ? "done" : ((TypedMediaEntry) map.valueAt(map.size() - 1)).getName();
                return TaskRunnable.class.getSimpleName() + ": " + tag;
            }

            default:
                return super.toString();
        }
    }

}
