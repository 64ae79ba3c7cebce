package app.task2;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.b1_2;
import androidx.lifecycle.k0_2;

import filecopy.FileOperationBatch;
import filecopy.JobType;

import com.google.android.gms.internal.measurement.l0_2;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.MirrorFileProvider;

import app.task.AppHolder;
import app.task.AppMeasurementImpl;
import app.task.BundleSender;
import app.task.ConnectionHolder;
import app.task.DatabaseHelper;
import app.task.EventParams;
import app.task.EventSink;
import app.task.EventStore;
import app.task.MeasurementService;
import app.task.ResponseCallback;
import app.task.ResponseTask;
import app.task.ServiceHolder;
import app.task.SessionInfo;
import app.task.TaskQueue;

import app.util2.AppUtils;

import f0.ServiceRunnable;

import app.log.LogUtil;

import ui.photo.MessageDialogFragment;

import k6.EventBus;

import m6.MenuHolder;

import media.metadata.FileTypeDetector;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.storage.docs.DocumentUriFile;

import app.media.metadata.MediaFile;
import app.media.metadata.MetaFileTypes;
import app.media.metadata.ParsedFileHolder;
import app.media.metadata.TypedFileHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import u5.e1_2;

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
    /**
     * Moves focus-related handling to a view inside a given frame.
     */
    private static final int SEND_OPERATION = 1;
    private static final int ASYNC_OPERATION = 2;
    /** Connection to remote host. */
    private static final int REMOTE_ACCESS = 3;
    /**
     * Checks the service, then bundles the event or answers with an empty bundle.
     */
    private static final int LOCAL_ENTRY = 4;
    /**
     * Sends one event to the bundling service and always delivers a result, null on failure.
     */
    private static final int LOCAL_BUNDLE = 5;
    /** Logs an error event. */
    private static final int ERROR_MESSAGE = 6;
    /**
     * Queues a request on the measurement service with the current session info.
     */
    private static final int FM_REQUEST = 7;
    /** Parses one pending media entry of a file list. */
    private static final int FILE_ITEM = 8;
    /** Moves a document next to an existing file under a free name. */
    private static final int FM_RE_FILE = 9;
    /** Which operation this task runs. */
    public final int taskKind;
    /** Object the operation belongs to. */
    public final Object owner;
    public final Object firstArg;
    public final Object secondArg;
    public final Object context;

    /** Details of asynchronous operation to execute. */
    public TaskRunnable(AppHolder opr, AtomicReference cachedEvents, String key, String name) {
        taskKind = ASYNC_OPERATION;
        owner = opr;
        firstArg = cachedEvents;
        secondArg = key;
        context = name;
    }

    /** Details of query to execute asynchronously on a remote host service. */
    public TaskRunnable(ConnectionHolder opr, String requestId, URL url, ResponseCallback callback) {
        taskKind = REMOTE_ACCESS;
        this.context = opr;
        e1_2.e(requestId);
        firstArg = url;
        owner = callback;
        secondArg = requestId;
    }

    /**
     * Covers kinds without a dedicated constructor, including the mirror sync that any unlisted
     * kind falls to. Arguments are stored positionally, so each kind has to be passed its objects
     * in the slots its case reads.
     */
    public TaskRunnable(Object owner, Object firstArg, Object secondArg, Object context, int taskKind) {
        this.taskKind = taskKind;
        this.owner = owner;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.context = context;
    }

    /** Details of the error message to process locally. */
    public TaskRunnable(ServiceHolder delegate, String name, Bundle error) {
        taskKind = ERROR_MESSAGE;
        owner = delegate;
        this.firstArg = name;
        this.secondArg = "_err";
        this.context = error;
    }

    public TaskRunnable(SparseArray asyncMap, FileListTask uc, Application asyncApp) {
        taskKind = FILE_ITEM;
        secondArg = asyncMap;
        owner = uc;
        context = asyncApp;
        // Starts empty, so the first run takes the last listed entry. Entries put into this map
        // are handled before the list order.
        firstArg = new ConcurrentHashMap<>();
    }

    public TaskRunnable(ActionViewModel viewModel, String destName, Uri baseUri, Uri action) {
        taskKind = FM_RE_FILE;
        firstArg = viewModel;
        secondArg = destName;
        context = baseUri;
        owner = action;
    }

    /** Posts the result of the remote request to the task queue. */
    public final void notifyResponse(int responseCode, IOException error, byte[] body, Map<String, List<String>> headers) {
        // The response is queued instead of handled here, so the callback runs on the queue's
        // thread, not the network thread.
        TaskQueue queue = ((AppMeasurementImpl) ((ConnectionHolder) context).app).taskQueue;
        AppMeasurementImpl.requireInitialized(queue);
        queue.enqueue(new ResponseTask(this, responseCode, error, body, headers));
    }

    @Override
    public void run() {
        switch (taskKind) {
            case ASYNC_OPERATION: {
                MeasurementService service = ((AppMeasurementImpl) ((AppHolder) owner).app).getService();
                final AtomicReference atomicValues = (AtomicReference) firstArg;
                final String arg = (String) secondArg;
                final String name = (String) context;
                service.checkThread();
                service.checkInitialized();
                SessionInfo sessionInfo = service.getSessionInfo(false);
                service.runOnService(new ServiceRunnable(service, atomicValues, arg, name, sessionInfo));
                break;
            }

            case LOCAL_ENTRY: {
                final MeasurementService service2 = ((AppMeasurementDynamiteService) owner).c.getService();
                final l0_2 collation = (l0_2) firstArg;
                final EventParams event = (EventParams) secondArg;
                final String origin = (String) context;
                service2.checkThread();
                service2.checkInitialized();
                AppMeasurementImpl service3 = (AppMeasurementImpl) service2.app;
                EventStore store = service3.eventStore;
                AppMeasurementImpl.requireCreated(store);
                store.getClass();
                s3.d_2 availability = s3.d_2.b;
                Context appContext = ((AppMeasurementImpl) store.app).context;
                availability.getClass();
                // A nonzero result means the needed service is unavailable. The collation still
                // gets an empty answer, so nothing waits on it forever.
                if (s3.d_2.a(appContext, 12451000) != 0) {
                    DatabaseHelper dbh = service3.databaseHelper;
                    AppMeasurementImpl.requireInitialized(dbh);
                    dbh.warnLog.log("Not bundling data. Service unavailable or out of date");
                    EventStore eventStore = service3.eventStore;
                    AppMeasurementImpl.requireCreated(eventStore);
                    eventStore.deliverBundle(collation, new byte[0]);
                } else {
                    // Argument order matches what LOCAL_BUNDLE reads: owner is the service, then
                    // the event, the origin, and the collation that receives the result.
                    service2.runOnService(new TaskRunnable(service2, event, origin, collation, LOCAL_BUNDLE));
                }
                break;
            }

            case LOCAL_BUNDLE: {
                final MeasurementService service1 = (MeasurementService) owner;
                byte[] bundle = null;
                try {
                    BundleSender sender = service1.bundleSender;
                    if (sender != null) {
                        bundle = sender.bundleEvent((EventParams) firstArg, (String) secondArg);
                        // Runs only after bundling succeeded, not after a failure or a missing
                        // sender.
                        service1.afterServiceCall();
                    } else {
                        DatabaseHelper dbh1 = ((AppMeasurementImpl) service1.app).databaseHelper;
                        AppMeasurementImpl.requireInitialized(dbh1);
                        dbh1.errorLog.log("Discarding data. Failed to send event to service to bundle");
                    }
                } catch (RemoteException e) {
                    DatabaseHelper dbh1 = ((AppMeasurementImpl) service1.app).databaseHelper;
                    AppMeasurementImpl.requireInitialized(dbh1);
                    dbh1.errorLog.logWithCause(e, "Failed to send event to the service to bundle");
                } finally {
                    // The receiver always gets an answer, empty when bundling failed.
                    AppMeasurementImpl service4 = (AppMeasurementImpl) service1.app;
                    EventStore store = service4.eventStore;
                    AppMeasurementImpl.requireCreated(store);
                    store.deliverBundle((l0_2) context, bundle);
                }
                break;
            }

            case REMOTE_ACCESS: {
                AppMeasurementImpl service5 = (AppMeasurementImpl) ((ConnectionHolder) context).app;
                TaskQueue queue = service5.taskQueue;
                AppMeasurementImpl.requireInitialized(queue);
                // This task must run on the network thread. The result goes back through the task
                // queue in notifyResponse.
                queue.verifyNetworkThread();
                HttpURLConnection connectionListener = null;
                int responseCode = 0;
                Map<String, List<String>> headerFields = null;
                byte[] body;
                try {
                    d0.ConnectionWrapper connectionWrapper = (ConnectionHolder) context;
                    URLConnection opened = ((URL) firstArg).openConnection();
                    if (!(opened instanceof HttpURLConnection)) {
                        throw new IOException("Failed to obtain HTTP connection");
                    }
                    connectionListener = (HttpURLConnection) opened;
                    connectionListener.setDefaultUseCaches(false);
                    ((AppMeasurementImpl) connectionWrapper.app).getClass();
                    // Timeouts are in milliseconds: 60 s to connect and 61 s to read.
                    connectionListener.setConnectTimeout(60000);
                    ((AppMeasurementImpl) connectionWrapper.app).getClass();
                    connectionListener.setReadTimeout(61000);
                    // Redirects are not followed.
                    connectionListener.setInstanceFollowRedirects(false);
                    connectionListener.setDoInput(true);

                    // Reading the response code also performs the request. If it fails,
                    // responseCode stays 0 and headerFields stays null in the report.
                    responseCode = connectionListener.getResponseCode();
                    headerFields = connectionListener.getHeaderFields();

                    InputStream inputStream = null;
                    try {
                        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        inputStream = connectionListener.getInputStream();

                        final byte[] buffer = new byte[1024];
                        // read returns -1 at the end of the stream. With a 1024-byte buffer it
                        // never returns 0 before then.
                        for (int read = inputStream.read(buffer); read > 0;
                             read = inputStream.read(buffer)) {
                            outputStream.write(buffer, 0, read);
                        }

                        body = outputStream.toByteArray();
                    } catch (Throwable th) {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        throw th;
                    }
                    inputStream.close();
                } catch (IOException e) {
                    // Report the failure together with whatever was received so far.
                    if (connectionListener != null) {
                        connectionListener.disconnect();
                    }
                    notifyResponse(responseCode, e, null, headerFields);
                    break;
                } catch (Throwable th) {
                    if (connectionListener != null) {
                        connectionListener.disconnect();
                    }
                    // The receiver is told even on an unexpected error. Unlike an IOException, the
                    // error is then rethrown, and it is not passed to the receiver.
                    notifyResponse(responseCode, null, null, headerFields);
                    throw th;
                }
                // Reached only after the body was read in full, so the receiver is notified
                // exactly once on every path.
                connectionListener.disconnect();
                notifyResponse(responseCode, null, body, headerFields);
                break;
            }

            case FILE_ITEM: {
                ConcurrentHashMap<?, ?> watchMap = (ConcurrentHashMap<?, ?>) firstArg;
                SparseArray items = (SparseArray) this.secondArg;
                Integer index = null;

                // Take pending entries until a typed media entry still listed is found.
                while (true) {
                    ParsedFileHolder nextCandidate;
                    Enumeration<?> left;
                    // ConcurrentHashMap keys come in no defined order, so any pending entry may be
                    // taken first. Each taken entry is removed from the map, even when it is
                    // skipped below.
                    if (!watchMap.isEmpty() && (left = watchMap.keys()).hasMoreElements()) {
                        nextCandidate = (ParsedFileHolder) watchMap.remove(left.nextElement());
                    } else {
                        nextCandidate = null;
                    }
                    if (nextCandidate == null) {
                        // Nothing prioritized is left: continue with the last listed entry.
                        int size = items.size();
                        if (size > 0) {
                            index = size - 1;
                        }
                        break;
                    }
                    // Only a TypedFileHolder with at least one of the low three flag bits set is
                    // used; any other pending entry is dropped and the next one is tried.
                    if (!(nextCandidate instanceof TypedFileHolder && (nextCandidate.getFlags() & 7) != 0)) {
                        continue;
                    }
                    // SparseArray.indexOfValue compares by identity, so the pending entry must be
                    // the same object that is listed. An entry no longer listed, because it was
                    // already parsed, is skipped.
                    int position = items.indexOfValue(nextCandidate);
                    if (position >= 0) {
                        index = position;
                        break;
                    }
                }

                // Reached only when the list is empty. The listener is told the work is done and
                // nothing is rescheduled.
                if (index == null) {
                    ((FileListTask) owner).listener.onFinished();
                    break;
                }
                int key = items.keyAt(index);
                ParsedFileHolder entry = (ParsedFileHolder) items.valueAt(index);
                // The entry leaves the list before parsing, so a type that fails to parse is not
                // tried again.
                items.removeAt(index);

                final FileNode node = entry.file;
                final String extension = FileTypeDetector.getExtensionWithoutDot(node.getName());
                MediaFile parsedFile = MetaFileTypes.createMetaFile((Context) context, node, extension);
                if (parsedFile == null) {
                    FirebaseCrashlytics.getInstance().recordException(new IOException("Unparsed media type: "
                            + extension + " :"
                            + (int) entry.getFlags()));
                    break;
                }

                parsedFile.createThumbnail((Context) this.context);

                FileListTask uc = (FileListTask) owner;

                uc.listener.onItemParsed(new TypedFileHolder(parsedFile.file, parsedFile.getFlags()), key, parsedFile);
                if (!uc.cancelled) {
                    // Schedule the next entry.
                    TaskRunnable wi = uc.loader;
                    wi.getClass();
                    TaskExecutor executor = TaskExecutor.getInstance();
                    // The next run is queued with one priority while prioritized entries are
                    // waiting and another when none are, using the same loader, whose map this run
                    // has just drained.
                    executor.submitRunnable(wi, ((ConcurrentHashMap) wi.firstArg).isEmpty() ? (byte) 48 : (byte) 19);
                }
                break;
            }

            case ERROR_MESSAGE: {
                ServiceHolder holder = (ServiceHolder) owner;
                EventStore store = holder.sink.getEventStore();
                final String protocol = (String) this.firstArg;
                final String schemeName = (String) this.secondArg;
                final Bundle errors = (Bundle) this.context;
                ((k0_2) holder.sink.getClock()).getClass();
                // The event name is always "_err" with origin "auto" and a wall-clock timestamp.
                final EventParams formatError = store.createEvent(schemeName, errors, "auto", System.currentTimeMillis(), false);
                EventSink eventSink = holder.sink;
                e1_2.h(formatError);
                // The name given at construction goes with the event, not as its name.
                eventSink.logEvent(formatError, protocol);
                break;
            }

            case MENU_CALLBACK: {
                final CallbackBuilder callbacks = (CallbackBuilder) firstArg;
                if (callbacks != null) {
                    MenuHolder menu = (MenuHolder) this.owner;
                    ((i_2) menu.popup).q1 = true;
                    callbacks.menu.close(false);
                    ((i_2) menu.popup).q1 = false;
                }

                final MenuItem item = (MenuItem) this.secondArg;
                // A disabled item, or one without a submenu, is not forwarded.
                if (item.isEnabled() && item.hasSubMenu()) {
                    ((o_2) this.context).q(item, null, 4);
                }
                break;
            }

            case SEND_OPERATION: {
                b1_2 fm = (b1_2) firstArg;
                final View focusableView = (View) secondArg;
                final Rect frame = (Rect) context;
                fm.getClass();
                b1_2.g(focusableView, frame);
                break;
            }

            case FM_REQUEST: {
                final MeasurementService service = ((AppMeasurementDynamiteService) this.owner).c.getService();
                final l0_2 transferData = (l0_2) firstArg;
                final String name = (String) secondArg;
                final String provider = (String) context;
                service.checkThread();
                service.checkInitialized();
                SessionInfo info = service.getSessionInfo(false);
                service.runOnService(new ServiceRunnable(service, name, provider, info, transferData, 2));
                break;
            }

            case FM_RE_FILE: {
                ActionViewModel provider = (ActionViewModel) firstArg;
                Application app = provider.getApp();
                try {
                    FileNode existing = ((NexusUsbApplication) ((ActionViewModel) firstArg).getApp()).getFileSystemManager().resolve((String) secondArg);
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
                            batch.add(source, outName, type);
                            // A second document, when given, is deleted after the move in the same
                            // batch.
                            if ((Uri) owner != null) {
                                batch.append(new DocumentUriFile((Uri) owner, app), null, JobType.DELETE);
                            }
                            // The containing folder is refreshed after the move so the new name
                            // shows up.
                            batch.refreshAfter(group, type);
                            provider.runTransfer(1, batch);
                            break;
                        }
                    }
                } catch (IOException error) {
                    // Only failures to resolve the destination reach this handler.
                    provider.reportError("Resolve failed", error);
                }
                break;
            }

            default: {
                final MirrorFileProvider owner = (MirrorFileProvider) this.owner;
                // A descriptor that is no longer valid means the mirror was closed and can be
                // synced now.
                if (!((FileDescriptor) this.context).valid()) {
                    // Copy the mirror back to its source.
                    final File meta = MirrorFileProvider.metaFileOf((File) secondArg);
                    try {
                        // Interned strings with equal contents are one object, so every sync of
                        // the same mirror path locks the same monitor and runs one at a time.
                        String lock = ((File) secondArg).getAbsolutePath().intern();
                        synchronized (lock) {
                            // The meta file holds two longs in this order: the source time, then
                            // the mirror time recorded at the last sync.
                            final ByteBuffer data = MirrorFileProvider.readMeta(meta);
                            final long sourceTime = data.getLong();
                            final long mirrorTime = data.getLong();
                            // Only a changed mirror is written back, and only onto an unchanged source.
                            if (((File) secondArg).lastModified() != mirrorTime) {
                                // A source time that differs from the recorded one means the
                                // source changed on its own side. The mirror is then not copied,
                                // so those changes are not overwritten.
                                if (((FileNode) firstArg).getLastModified() == sourceTime) {
                                    FileInputStream mirrorIn;
                                    FileChannel mirror = null;
                                    FileChannel sink = null;
                                    try {
                                        mirrorIn = new FileInputStream((File) secondArg);
                                        mirror = mirrorIn.getChannel();
                                        sink = ((FileNode) firstArg).openChannel();
                                        owner.copyChannel(mirror, sink);
                                    } finally {
                                        // Closing the channel also closes the FileInputStream it
                                        // came from. Both channels are closed even if the copy
                                        // fails.
                                        AppUtils.closeQuietly(mirror);
                                        AppUtils.closeQuietly(sink);
                                    }
                                    // Records the new times, so the next sync sees no change until
                                    // the mirror is written again.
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
                    // While the descriptor is still valid the mirror is still open, so the
                    // write-back is postponed and this same task is handed back to the provider.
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
                // The last listed entry is the one taken next when nothing is prioritized, so it
                // names the upcoming work. An empty list shows as "done".
                final String tag = (map.size() == 0) ? "done" : ((ParsedFileHolder) map.valueAt(map.size() - 1)).getName();
                return TaskRunnable.class.getSimpleName() + ": " + tag;
            }

            default:
                return super.toString();
        }
    }

}
