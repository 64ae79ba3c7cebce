package app.analytics;

import android.app.ActivityManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.internal.measurement.b1_2;
import com.google.android.gms.internal.measurement.d1_2;
import com.google.android.gms.internal.measurement.h1_2;
import com.google.android.gms.internal.measurement.l3_2;
import com.google.android.gms.internal.measurement.m4_2;
import com.google.android.gms.internal.measurement.s0_2;
import com.google.android.gms.internal.measurement.v7_2;
import com.google.android.gms.internal.measurement.w7_2;
import com.google.android.gms.internal.measurement.y9;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.button.MaterialButtonToggleGroup;

import app.task.AppHolder;
import app.task.ServiceClient;
import app.task.AppMeasurementImpl;
import app.task.Logger2;
import app.task.DatabaseHelper;
import app.task.ClientEventLogger;
import app.task.ConnectionFailureListener;
import app.task.PersistedState;
import app.task.ServiceHost;
import app.task.SessionManager;
import app.task.FeatureFlags;
import app.task.LogForwarder;

import compat.FileTask;
import compat.ViewStateCache;

import accessibility.ViewCommand;

import java.io.IOException;
import java.io.Writer;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

import extractor.NtfsRecordCursor;
import extractor.DataSource;
import extractor.DefaultExtractors;
import extractor.ExFatRootDir;
import extractor.PositionHolder;

import media.metadata.AudioTrack;
import media.metadata.AviMetadata;
import media.metadata.AviParser;
import media.metadata.MediaMetadata2;
import media.metadata.MetadataFormat;
import media.metadata.SeekableReader;
import media.metadata.VideoMetadata;
import media.metadata.FileTypeDetector;

import app.media.seek.AudioCodecs;
import app.media.seek.AviHeaderBox;
import app.media.seek.ChunkHandler;
import app.media.seek.VideoCodecs;
import app.media.seek.Collation;
import app.media.seek.BufferHeader;
import app.media.seek.ListBox;
import app.media.seek.Segment;
import app.media.seek.StreamFormatBox;
import app.media.seek.WavHeader;

import client.AttributeList;
import client.ServiceBroker;
import client.ServiceCallbacks;
import client.ServiceRequest;

import util.Preconditions;

import app.thumbnail.CancelableTask;
import app.thumbnail.FileChannelDataSource;

import app.ui.ListingCallback;

import app.batch.ScanViewModel;
import app.batch.FileSource;

import async.CallbackFuture;

import breadcrumbs.EventReceiver;
import breadcrumbs.HandlerRegistry;

import collection.CompactMap;

import connection.ApiAvailability;
import connection.ConnectionStatus;
import connection.Feature;

import connector.MeasurementConnector;
import connector.MeasurementConnectorImpl;

import crash.CrashController;
import crash.CrashLogger;
import crash.CrashReporter;
import crash.LogWriteTask;

import eventlog.EventLogger;

import events.BundleEventListener;

import storage.file.FileNode;

import app.media.metadata.MediaEntry;
import app.media.metadata.MetaFileTypes;
import app.media.metadata.TypedMediaEntry;

import formats.AnchorExtractor;

import futures.FutureFailure;
import futures.ResolvableFutureBase;

import json.JsonEncoderConfig;
import app.json.JsonValueWriter;

import legacy.ReplacedExtractor;

import meta.MetadataMap;

import org.json.JSONException;
import org.json.JSONObject;

import rules.AnalyticsRules;
import rules.MeasurementListener;

import tasks.Continuation;
import tasks.OnCanceledListener;
import tasks.OnFailureListener;
import tasks.OnSuccessListener;
import tasks.Task;

/**
 * Each instance serves one role picked by kind, and delegate is cast to a different type per
 * method, so a method may only be called on an instance built with a matching delegate.
 */
public final class AnalyticsTask implements ClientEventLogger, OnSuccessListener, OnFailureListener, OnCanceledListener, ViewCommand, BundleEventListener, EventReceiver, EventLogger, HandlerRegistry, Continuation, ExFatRootDir, MetadataFormat, ListingCallback, FileSource, SeekableReader {
    // selects the role of this instance; the type of delegate depends on it
    public int kind;
    public Object delegate;

    /**
     * kind 8 with a latch of count 1, so a single onSuccess, onError or onCanceled call releases
     * every thread blocked in runWithForegroundCheck.
     */
    public AnalyticsTask() {
        kind = 8;
        delegate = new CountDownLatch(1);
    }

    /**
     * Only kinds 22 and 23 get a delegate here; every other kind starts with a null delegate.
     */
    public AnalyticsTask(int kind) {
        this.kind = kind;
        if (kind != 17) {
            if (kind != 22) {
                if (kind != 23) {
                    this.delegate = null;
                    return;
                }
                this.delegate = new Collation();
                return;
            }
            this.delegate = new DefaultExtractors();
            return;
        }
    }

    public AnalyticsTask(int kind, Object value) {
        this.kind = kind;
        this.delegate = value;
    }

    /**
     * Both clamps leave their constants unchanged (0.1 and 0.6 already lie in 0..1), and d is
     * reset to 0 before this instance is used as the dismiss callback.
     */
    public AnalyticsTask(SwipeDismissBehavior swipeDismissBehavior) {
        kind = 14;
        swipeDismissBehavior.getClass();
        swipeDismissBehavior.f = Math.min(Math.max(0.0f, 0.1f), 1.0f);
        swipeDismissBehavior.g = Math.min(Math.max(0.0f, 0.6f), 1.0f);
        swipeDismissBehavior.d = 0;
    }

    public AnalyticsTask(MaterialButtonToggleGroup materialButtonToggleGroup) {
        this(10, (Object) materialButtonToggleGroup);
    }

    public AnalyticsTask(ServiceHost serviceHost) {
        this.kind = 4;
        Preconditions.checkNotNull(serviceHost);
        this.delegate = serviceHost;
    }

    public AnalyticsTask(FileChannel fileChannel) {
        this(28, (Object) fileChannel);
    }

    /**
     * Produces {"name": str, "parameters": {...}} with one parameter per bundle key, e.g. name "x"
     * and bundle {a=1} give {"name":"x","parameters":{"a":1}}.
     */
    public static String buildEventJson(String str, Bundle bundle) throws JSONException {
        JSONObject jSONObject = new JSONObject();
        JSONObject jSONObject2 = new JSONObject();
        for (String str2 : bundle.keySet()) {
            jSONObject2.put(str2, bundle.get(str2));
        }
        jSONObject.put("name", str);
        jSONObject.put("parameters", jSONObject2);
        return jSONObject.toString();
    }

    /**
     * Removes only the first ReplacedExtractor, then places a Collation just before the first
     * AnchorExtractor, or at the end if there is none. Example: [A, Replaced, Anchor] becomes [A,
     * Collation, Anchor]. The input array is copied and left unchanged.
     */
    public static DataSource[] adjustExtractors(DataSource[] dataSourceArr) {
        ArrayList arrayList = new ArrayList(Arrays.asList(dataSourceArr));
        int i10 = -1;
        int i11 = 0;
        while (true) {
            if (i11 >= arrayList.size()) {
                i11 = -1;
                break;
            }
            if (ReplacedExtractor.class.isInstance(arrayList.get(i11))) {
                break;
            }
            i11++;
        }
        if (i11 != -1) {
            arrayList.remove(i11);
        }
        int i12 = 0;
        while (true) {
            if (i12 >= arrayList.size()) {
                break;
            }
            if (AnchorExtractor.class.isInstance(arrayList.get(i12))) {
                i10 = i12;
                break;
            }
            i12++;
        }
        if (i10 != -1) {
            arrayList.add(i10, new Collation());
        } else {
            arrayList.add(new Collation());
        }
        return (DataSource[]) arrayList.toArray(new DataSource[0]);
    }

    /**
     * Up to API 29 the string is read directly; above that it is stored as a byte array decoded
     * with the platform default charset, and a null array gives null.
     */
    public final String readParcelString() {
        if (Build.VERSION.SDK_INT <= 29) {
            return ((Parcel) this.delegate).readString();
        }
        byte[] bArrCreateByteArray = ((Parcel) this.delegate).createByteArray();
        if (bArrCreateByteArray == null) {
            return null;
        }
        return new String(bArrCreateByteArray);
    }

    /**
     * A listener already present (by equals) is ignored, so registering twice adds one wrapper.
     * The remote call is made outside the lock; if there is no remote object or the call throws
     * one of the listed exceptions, registration is queued instead.
     */
    public final void registerEventListener(MeasurementListener listener) {
        h1_2 h1_2Instance = (h1_2) this.delegate;
        h1_2Instance.getClass();
        d1_2 eventListener;
        synchronized (h1_2Instance.e) {
            for (int i10 = 0; i10 < h1_2Instance.e.size(); i10++) {
                if (listener.equals(((Pair) h1_2Instance.e.get(i10)).first)) {
                    return;
                }
            }
            eventListener = new d1_2(listener);
            h1_2Instance.e.add(new Pair(listener, eventListener));
        }
        if (h1_2Instance.h != null) {
            try {
                h1_2Instance.h.registerOnMeasurementEventListener(eventListener);
                return;
            } catch (RemoteException | BadParcelableException | IllegalArgumentException | IllegalStateException | NetworkOnMainThreadException | NullPointerException | SecurityException | UnsupportedOperationException e10) {
                // falls through to the queued registration below
            }
        }
        h1_2Instance.b(new s0_2(h1_2Instance, eventListener, 1));
    }

    /**
     * The CAS from null means only the first completion wins; calls on an already completed future
     * change nothing.
     */
    public final void completeExceptionally(Exception error) {
        CallbackFuture callbackFuture = (CallbackFuture) this.delegate;
        int mode = CallbackFuture.MODE;
        callbackFuture.getClass();
        FutureFailure failure = new FutureFailure(error);
        if (ResolvableFutureBase.ATOMIC_HELPER.casValue(callbackFuture, null, failure)) {
            ResolvableFutureBase.complete(callbackFuture);
        }
    }

    /**
     * Column 0 is the key and column 1 the value; a repeated key keeps its last row. A null cursor
     * or zero rows give an empty immutable map.
     */
    public final Object loadConfigValues() {
        l3_2 configSource = (l3_2) this.delegate;
        Cursor cursor = configSource.a.query(configSource.b, l3_2.i, null, null, null);
        if (cursor == null) {
            return Collections.emptyMap();
        }
        try {
            int count = cursor.getCount();
            if (count == 0) {
                return Collections.emptyMap();
            }
            Map map;
            // With load factor 1.0 the HashMap's power-of-two capacity is at least count, so
            // filling it never resizes.
            if (count <= 256) {
                map = new CompactMap(count);
            } else {
                map = new HashMap(count, 1.0f);
            }
            while (cursor.moveToNext()) {
                map.put(cursor.getString(0), cursor.getString(1));
            }
            return map;
        } finally {
            // Closed on every path, including when put throws.
            cursor.close();
        }
    }

    /**
     * T is inferred as RuntimeException at the call site and erased at run time, so checked
     * exceptions escape undeclared; the return type only lets callers write "throw".
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Kind 7 checks for an expired session; any other kind blocks until the latch is counted down.
     */
    public final void runWithForegroundCheck() {
        try {
            switch (this.kind) {
                case 7: {
                    SessionManager sessionManager = (SessionManager) this.delegate;
                    sessionManager.assertThread();
                    PersistedState persistedState = ((AppMeasurementImpl) sessionManager.owner).persistedState;
                    AppMeasurementImpl.checkState(persistedState);
                    ((AppMeasurementImpl) sessionManager.owner).clock.getClass();
                    if (persistedState.isSessionExpired(System.currentTimeMillis())) {
                        PersistedState persistedState2 = ((AppMeasurementImpl) sessionManager.owner).persistedState;
                        AppMeasurementImpl.checkState(persistedState2);
                        persistedState2.newSessionFlag.set(true);
                        ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
                        ActivityManager.getMyMemoryState(runningAppProcessInfo);
                        // The log message treats importance 100 as the app being in the
                        // foreground; only then is a session started here, while the new-session
                        // flag is set either way.
                        if (runningAppProcessInfo.importance == 100) {
                            DatabaseHelper databaseHelper = ((AppMeasurementImpl) sessionManager.owner).databaseHelper;
                            AppMeasurementImpl.checkHelper(databaseHelper);
                            databaseHelper.infoLog.log("Detected application was in foreground");
                            ((AppMeasurementImpl) sessionManager.owner).clock.getClass();
                            startNewSession(false, System.currentTimeMillis());
                        }
                    }
                    return;
                }
                default:
                    ((CountDownLatch) this.delegate).await();
                    return;
            }
        } catch (Throwable th) {
            // passes checked exceptions such as InterruptedException on unchanged
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Level 1 is verbose, 2 error, 4 info, 5 warn, anything else debug. For error and warn the
     * first flag wins over the second.
     */
    public final void logEvent(int i10, String str, List list, boolean z4, boolean z9) {
        DatabaseHelper databaseHelper = ((AppMeasurementImpl) ((LogForwarder) this.delegate).owner).databaseHelper;
        AppMeasurementImpl.checkHelper(databaseHelper);
        Logger2 logger2;
        switch (i10) {
            case 1:
                logger2 = databaseHelper.verboseLog;
                break;
            case 2:
                if (z4) {
                    logger2 = databaseHelper.errorMonitoredLog;
                } else if (!z9) {
                    logger2 = databaseHelper.errorUnmonitoredLog;
                } else {
                    logger2 = databaseHelper.errorLog;
                }
                break;
            case 4:
                logger2 = databaseHelper.infoLog;
                break;
            case 5:
                if (z4) {
                    logger2 = databaseHelper.warnMonitoredLog;
                } else if (!z9) {
                    logger2 = databaseHelper.warnUnmonitoredLog;
                } else {
                    logger2 = databaseHelper.warnLog;
                }
                break;
            default:
                logger2 = databaseHelper.debugLog;
                break;
        }
        // Only one to three arguments are passed on; an empty list or more than three logs the
        // message alone and drops the arguments.
        int size = list.size();
        if (size == 1) {
            logger2.logOne(list.get(0), str);
            return;
        }
        if (size == 2) {
            logger2.logTwo(list.get(0), list.get(1), str);
        } else if (size != 3) {
            logger2.log(str);
        } else {
            logger2.logThree(str, list.get(0), list.get(1), list.get(2));
        }
    }

    /**
     * lastActiveTime is updated on every tick, after the expiry check, so the check sees the
     * previous activity time.
     */
    public final void onSessionTick(boolean did, long ts) {
        SessionManager sessionManager = (SessionManager) this.delegate;
        sessionManager.assertThread();
        sessionManager.assertReady();
        PersistedState persistedState = ((AppMeasurementImpl) sessionManager.owner).persistedState;
        AppMeasurementImpl.checkState(persistedState);
        if (persistedState.isSessionExpired(ts)) {
            PersistedState persistedState2 = ((AppMeasurementImpl) sessionManager.owner).persistedState;
            AppMeasurementImpl.checkState(persistedState2);
            persistedState2.newSessionFlag.set(true);
            y9.b();
            if (((AppMeasurementImpl) sessionManager.owner).config.isFlagEnabled(null, FeatureFlags.SESSION_RESET)) {
                ((AppMeasurementImpl) sessionManager.owner).getDataCollector().reset();
            }
        }
        PersistedState persistedState3 = ((AppMeasurementImpl) sessionManager.owner).persistedState;
        AppMeasurementImpl.checkState(persistedState3);
        persistedState3.lastActiveTime.set(ts);
        PersistedState persistedState4 = ((AppMeasurementImpl) sessionManager.owner).persistedState;
        AppMeasurementImpl.checkState(persistedState4);
        // The flag may also be left set from an earlier tick, which starts the session now.
        if (persistedState4.newSessionFlag.get()) {
            startNewSession(did, ts);
        }
    }

    /**
     * Does nothing while measurement is disabled, leaving the new-session flag as it was.
     */
    public final void startNewSession(boolean did, long ts) {
        SessionManager sessionManager = (SessionManager) this.delegate;
        sessionManager.assertThread();
        if (!((AppMeasurementImpl) sessionManager.owner).isEnabled()) {
            return;
        }
        PersistedState persistedState = ((AppMeasurementImpl) sessionManager.owner).persistedState;
        AppMeasurementImpl.checkState(persistedState);
        persistedState.lastActiveTime.set(ts);
        ((AppMeasurementImpl) sessionManager.owner).clock.getClass();
        long jElapsedRealtime = SystemClock.elapsedRealtime();
        DatabaseHelper databaseHelper = ((AppMeasurementImpl) sessionManager.owner).databaseHelper;
        AppMeasurementImpl.checkHelper(databaseHelper);
        databaseHelper.infoLog.logOne(Long.valueOf(jElapsedRealtime), "Session started, time");
        // The session id is ts in whole seconds, truncated, e.g. ts 5_250 gives 5.
        Long lValueOf = Long.valueOf(ts / 1000);
        AppHolder appHolder = ((AppMeasurementImpl) sessionManager.owner).appHolder;
        AppMeasurementImpl.checkHolder(appHolder);
        appHolder.setProperty(ts, lValueOf, "auto", "_sid");
        PersistedState persistedState2 = ((AppMeasurementImpl) sessionManager.owner).persistedState;
        AppMeasurementImpl.checkState(persistedState2);
        persistedState2.sessionId.set(lValueOf.longValue());
        PersistedState persistedState3 = ((AppMeasurementImpl) sessionManager.owner).persistedState;
        AppMeasurementImpl.checkState(persistedState3);
        // Cleared before "_s" is logged, so a later tick does not start a second session for the
        // same expiry.
        persistedState3.newSessionFlag.set(false);
        Bundle bundle = new Bundle();
        bundle.putLong("_sid", lValueOf.longValue());
        if (((AppMeasurementImpl) sessionManager.owner).config.isFlagEnabled(null, FeatureFlags.AIB_PARAM) && did) {
            bundle.putLong("_aib", 1L);
        }
        AppHolder appHolder2 = ((AppMeasurementImpl) sessionManager.owner).appHolder;
        AppMeasurementImpl.checkHolder(appHolder2);
        appHolder2.logEvent(ts, bundle, "auto", "_s");
        ((w7_2) v7_2.X.c.c()).getClass();
        if (((AppMeasurementImpl) sessionManager.owner).config.isFlagEnabled(null, FeatureFlags.SESSION_REFERRER)) {
            PersistedState persistedState4 = ((AppMeasurementImpl) sessionManager.owner).persistedState;
            AppMeasurementImpl.checkState(persistedState4);
            String strF = persistedState4.referrer.get();
            // With no stored referrer no "_ssr" event is logged.
            if (TextUtils.isEmpty(strF)) {
                return;
            }
            Bundle bundle2 = new Bundle();
            bundle2.putString("_ffr", strF);
            AppHolder appHolder3 = ((AppMeasurementImpl) sessionManager.owner).appHolder;
            AppMeasurementImpl.checkHolder(appHolder3);
            appHolder3.logEvent(ts, bundle2, "auto", "_ssr");
        }
    }

    @Override
    public final void onComplete() {
        ((ScanViewModel) this.delegate).onScanComplete();
    }

    @Override
    public final long getSize() {
        return ((SeekableReader) this.delegate).getSize();
    }

    /**
     * A false result from the reader becomes an IOException, so this never returns false.
     */
    @Override
    public final boolean seek(long j) throws IOException {
        if (!((SeekableReader) this.delegate).seek(j)) {
            throw new IOException("End of Stream");
        }
        return true;
    }

    /**
     * Kind 27 wraps a reader; every other kind holds a FileChannel, whose close failure is
     * ignored.
     */
    @Override
    public final void close() {
        switch (kind) {
            case 27:
                ((SeekableReader) this.delegate).close();
                break;
            default:
                try {
                    ((FileChannel) this.delegate).close();
                } catch (IOException unused) {
                }
                break;
        }
    }

    @Override
    public final boolean canDismissView(View view) {
        boolean zR = ((SwipeDismissBehavior) this.delegate).r(view);
        if (zR) {
            WeakHashMap weakHashMap = ViewStateCache.tagCache;
            boolean z4 = FileTask.getLayoutDirection(view) == 1;
            int i10 = ((SwipeDismissBehavior) this.delegate).d;
            // Moves left when d is 0 in right-to-left layout or d is 1 in left-to-right; e.g. a
            // 300 px view with d 0 in RTL is offset by -300.
            boolean z9 = (i10 == 0 && z4) || (i10 == 1 && !z4);
            int width = view.getWidth();
            if (z9) {
                width = -width;
            }
            ViewStateCache.offsetHorizontally(view, width);
            view.setAlpha(0.0f);
            ((SwipeDismissBehavior) this.delegate).getClass();
            return true;
        }
        return zR;
    }

    /**
     * Only a null or empty origin is accepted; the event is logged as "_err" under origin "auto"
     * with the current wall-clock time.
     */
    @Override
    public final void logError(String str, Bundle bundle) {
        if (!TextUtils.isEmpty(str)) {
            ((AppHolder) this.delegate).getClass();
            throw new IllegalStateException("Unexpected call on client side");
        }
        AppHolder appHolder = (AppHolder) this.delegate;
        ((AppMeasurementImpl) appHolder.owner).clock.getClass();
        appHolder.logEventInternal("auto", "_err", bundle, true, true, System.currentTimeMillis());
    }

    @Override
    public final boolean skip(long j) throws IOException {
        if (!((SeekableReader) this.delegate).skip(j)) {
            throw new IOException("End of Stream");
        }
        return true;
    }

    /**
     * Non-27 kinds allocate a new 131072-byte (128 KiB) buffer on each call.
     */
    @Override
    public final ByteBuffer getBuffer() {
        switch (kind) {
            case 27:
                return ((SeekableReader) this.delegate).getBuffer();
            default:
                return ByteBuffer.allocate(131072);
        }
    }

    /**
     * Throws IOException for anything other than a readable header list; only stream lists holding
     * both a WavHeader and a StreamFormatBox add tracks.
     */
    @Override
    public final AviMetadata parse(FileNode fileNode) throws IOException {
        FileChannelDataSource fileChannelDataSource = new FileChannelDataSource(fileNode);
        long jA = fileNode.length();
        NtfsRecordCursor ntfsRecordCursor = new NtfsRecordCursor(fileChannelDataSource, 0L, jA);
        if (!((Collation) this.delegate).sniff(ntfsRecordCursor)) {
            throw new IOException("Not AVI");
        }
        ntfsRecordCursor.skipFully(12, false);
        ByteBuffer byteBufferWrap2 = ByteBuffer.wrap(new byte[12]);
        byteBufferWrap2.order(ByteOrder.LITTLE_ENDIAN);
        ntfsRecordCursor.readFully(byteBufferWrap2.array(), 0, 12, false);
        // The 12 bytes were read through the peek path; resetting peekPosition keeps the extractor
        // reading from the same offset.
        ntfsRecordCursor.peekPosition = 0;
        ((Buffer) byteBufferWrap2).position(12);
        byteBufferWrap2.getInt(0);
        if (byteBufferWrap2.getInt(0) != 1414744396) {
            throw new IOException("First chunk not list");
        }
        if (byteBufferWrap2.getInt(8) != 1819436136) {
            throw new IOException("Expected Header List");
        }
        ArrayDeque arrayDeque = new ArrayDeque();
        // The size at offset 4 also counts the 4-byte type already read at offset 8, hence the 4
        // taken off.
        CancelableTask cancelableTask = new CancelableTask(byteBufferWrap2.getInt(4) - 4, arrayDeque);
        ((Collation) this.delegate).stack.push(cancelableTask);
        PositionHolder positionHolder = new PositionHolder();
        // A nonzero extractor result aborts parsing; children queued by the current handler are
        // pushed one per pass.
        while (!cancelableTask.done) {
            int iE = ((Collation) this.delegate).read(ntfsRecordCursor, positionHolder);
            if (iE != 0) {
                throw new IOException(androidx.activity.h_2.m("Extractor returned: ", iE));
            }
            if (!arrayDeque.isEmpty()) {
                ((Collation) this.delegate).stack.push((ChunkHandler) arrayDeque.remove());
            }
        }
        if (((AviHeaderBox) cancelableTask.findChild(AviHeaderBox.class)) == null) {
            throw new IOException("Failed to get AviHeaderBox");
        }
        AviMetadata aviMetadata = new AviMetadata();
        for (Iterator iterator = Collections.unmodifiableList(cancelableTask.children).iterator(); iterator.hasNext();) {
            Segment atom = (Segment) iterator.next();
            if ((atom instanceof ListBox) && ((ListBox) atom).listType == 1819440243) {
                ListBox listBox = (ListBox) atom;
                WavHeader wavHeader = (WavHeader) listBox.findChild(WavHeader.class);
                BufferHeader bufferHeader = (StreamFormatBox) listBox.findChild(StreamFormatBox.class);
                if (wavHeader != null && bufferHeader != null) {
                    ByteBuffer byteBuffer = wavHeader.data;
                    ByteBuffer byteBuffer2 = bufferHeader.data;
                    if (byteBuffer.getInt(0) == 1935960438) {
                        Object videoCodecs = VideoCodecs.NAMES;
                        VideoMetadata videoMetadata = new VideoMetadata();
                        videoMetadata.put((short) 512, byteBuffer2.getInt(4));
                        videoMetadata.put((short) 513, byteBuffer2.getInt(8));
                        videoMetadata.put((short) 1026, (String) VideoCodecs.NAMES.get(byteBuffer2.getInt(16)));
                        // Divided by 1000 and truncated to int, e.g. 12_345_678 gives 12_345.
                        int duration = (int) (wavHeader.getDuration() / 1000L);
                        videoMetadata.setDuration(duration);
                        aviMetadata.put(MediaMetadata2.KEY_DURATION, duration);
                        // Float division, so a zero divisor gives Infinity or NaN instead of
                        // throwing.
                        videoMetadata.put((short) 514, (float) byteBuffer.getInt(24) / byteBuffer.getInt(20));
                        // Track lists are created on first use, so a missing key means no track of
                        // that kind.
                        List arrayList = (List) aviMetadata.get(AviMetadata.KEY_VIDEO_TRACKS);
                        if (arrayList == null) {
                            arrayList = new ArrayList();
                            aviMetadata.put(AviMetadata.KEY_VIDEO_TRACKS, arrayList);
                        }
                        arrayList.add(videoMetadata);
                    } else if (byteBuffer.getInt(0) == 1935963489) {
                        Object audioCodecs = AudioCodecs.NAMES;
                        MetadataMap audioTrack = new AudioTrack();
                        short channels = byteBuffer2.getShort(2);
                        audioTrack.put(AudioTrack.KEY_CHANNELS, channels);
                        int frequency = byteBuffer2.getInt(4);
                        audioTrack.put(AudioTrack.KEY_FREQUENCY, frequency);
                        // Masked to read the codec id as unsigned, e.g. a stored short of -1 looks
                        // up 65535.
                        audioTrack.put((short) 1026, (String) AudioCodecs.NAMES.get(byteBuffer2.getShort(0) & 65535));
                        List arrayList2 = (List) aviMetadata.get(AviMetadata.KEY_AUDIO_TRACKS);
                        if (arrayList2 == null) {
                            arrayList2 = new ArrayList();
                            aviMetadata.put(AviMetadata.KEY_AUDIO_TRACKS, arrayList2);
                        }
                        arrayList2.add(audioTrack);
                    }
                }
            }
        }
        return aviMetadata;
    }

    @Override
    public final FileNode getChildren() {
        return (FileNode) this.delegate;
    }

    @Override
    public final void setCrashReporter(CrashLogger crashReporter) {
        this.delegate = crashReporter;
        Log.isLoggable("FirebaseCrashlytics", 3);
    }

    /**
     * Entries arriving after the scan has ended are dropped; only type 8 files are kept and an
     * empty batch is not delivered.
     */
    @Override
    public final void onListed(FileNode[] entries) {
        if (((ScanViewModel) this.delegate).currentScan == null) {
            return;
        }
        ArrayList arrayList = new ArrayList();
        for (FileNode fileNode : entries) {
            byte bTypeForExtension = MetaFileTypes.typeForExtension(FileTypeDetector.getExtensionWithoutDot(fileNode.getName()));
            if (bTypeForExtension == 8) {
                arrayList.add(new TypedMediaEntry(fileNode, bTypeForExtension));
            }
        }
        if (arrayList.isEmpty()) {
            return;
        }
        ((ScanViewModel) this.delegate).onBatchReady(arrayList);
    }

    @Override
    public final FileNode loadItem(MediaEntry entry) {
        return (FileNode) this.delegate;
    }

    /**
     * Compared with equals, so only the exact extension string ".avi" matches.
     */
    @Override
    public final boolean canParse(FileNode fileNode) {
        int i10 = AviParser.FOURCC_RIFF;
        return ".avi".equals(FileTypeDetector.getExtension(fileNode.getName()));
    }

    /**
     * Dropped if origin "clx" or event "_ae" is excluded or the bundle holds any reserved
     * parameter. Otherwise "_r" is put into the caller's bundle before the event is queued.
     */
    @Override
    public final void logAdEvent(Bundle bundle) {
        MeasurementConnectorImpl connector = (MeasurementConnectorImpl) ((MeasurementConnector) this.delegate);
        connector.getClass();
        if (!AnalyticsRules.EXCLUDED_ORIGINS.contains("clx")) {
            boolean allowed = false;
            if (!AnalyticsRules.EXCLUDED_EVENTS.contains("_ae")) {
                m4_2 reservedParams = AnalyticsRules.RESERVED_PARAMS;
                int i10 = reservedParams.Z;
                allowed = true;
                for (int i11 = 0; i11 < i10; i11++) {
                    if (bundle.containsKey((String) reservedParams.get(i11))) {
                        allowed = false;
                        break;
                    }
                }
            }
            if (allowed) {
                bundle.putLong("_r", 1L);
                h1_2 h1_2Instance = (h1_2) connector.sdk.delegate;
                h1_2Instance.getClass();
                h1_2Instance.b(new b1_2(h1_2Instance, "clx", "_ae", bundle, true));
            }
        }
    }

    @Override
    public final void onError(IOException error) {
        ((ScanViewModel) this.delegate).reportError("Scan dir failed.", error);
    }

    /**
     * Always returns null.
     */
    @Override
    public final Object then(Task task) {
        return null;
    }

    @Override
    public final DataSource[] createExtractors(Uri uri, Map map) {
        return adjustExtractors(((DefaultExtractors) this.delegate).getExtractors());
    }

    @Override
    public final boolean ensureAvailable(int bytes) throws IOException {
        if (!((SeekableReader) this.delegate).ensureAvailable(bytes)) {
            throw new IOException("End of Stream");
        }
        return true;
    }

    @Override
    public final void read(ByteBuffer buffer) throws IOException {
        ((SeekableReader) this.delegate).read(buffer);
    }

    @Override
    public final void onCanceled() {
        ((CountDownLatch) this.delegate).countDown();
    }

    @Override
    public final long getPosition() {
        return ((SeekableReader) this.delegate).getPosition();
    }

    @Override
    public final void onError(Exception error) {
        ((CountDownLatch) this.delegate).countDown();
    }

    /**
     * Dropped when no crash logger is set or the bundle cannot be encoded. The "$A$:" prefix marks
     * the line, its time is relative to the reporter's start, and the write happens on the
     * controller's worker.
     */
    @Override
    public final void sendAnalyticsEvent(String str, Bundle bundle) {
        CrashLogger crashLogger = (CrashLogger) this.delegate;
        if (crashLogger != null) {
            try {
                String strBuildEventJson = buildEventJson(str, bundle);
                StringBuilder sb2 = new StringBuilder();
                sb2.append("$A$:");
                sb2.append(strBuildEventJson);
                String string = sb2.toString();
                CrashReporter crashReporter = crashLogger.reporter;
                crashReporter.getClass();
                long jCurrentTimeMillis = System.currentTimeMillis() - crashReporter.startTime;
                CrashController crashController = crashReporter.controller;
                crashController.getClass();
                LogWriteTask logWriteTask = new LogWriteTask(crashController, jCurrentTimeMillis, string);
                crashController.worker.submit(logWriteTask);
            } catch (JSONException e10) {
            }
        }
    }

    @Override
    public final void onSuccess(Object result) {
        ((CountDownLatch) this.delegate).countDown();
    }

    /**
     * The writer is flushed but not closed; the caller keeps ownership.
     */
    public final void writeJson(Object obj, Writer writer) throws IOException {
        JsonEncoderConfig encoderConfig = (JsonEncoderConfig) this.delegate;
        JsonValueWriter unixJsonValueHandler = new JsonValueWriter(writer, encoderConfig.objectEncoders, encoderConfig.valueEncoders, encoderConfig.fallbackEncoder, encoderConfig.ignoreNullValues);
        unixJsonValueHandler.writeValue(obj);
        unixJsonValueHandler.checkActive();
        unixJsonValueHandler.writer.flush();
    }

    /**
     * Error code 0 sends a service request; any other code goes to the failure listener if one is
     * set.
     */
    public final void requestConnection(ConnectionStatus influence) {
        if (influence.errorCode == 0) {
            ServiceClient serviceClient = (ServiceClient) this.delegate;
            serviceClient.getClass();
            Collection collectionEmptySet = Collections.emptySet();
            Bundle bundle = new Bundle();
            int i10 = serviceClient.serviceId;
            int i11 = ApiAvailability.VERSION_CODE;
            Scope[] scopeArr = ServiceRequest.EMPTY_SCOPES;
            Bundle bundle2 = new Bundle();
            Feature[] emptyFeatures = ServiceRequest.EMPTY_FEATURES;
            ServiceRequest serviceRequest = new ServiceRequest(6, i10, i11, null, null, scopeArr, bundle2, null, emptyFeatures, emptyFeatures, true, 0, false, null);
            serviceRequest.callingPackage = serviceClient.context.getPackageName();
            serviceRequest.extras = bundle;
            if (collectionEmptySet != null) {
                serviceRequest.scopes = (Scope[]) collectionEmptySet.toArray(new Scope[0]);
            }
            Feature[] featureArr = ServiceClient.REQUIRED_FEATURES;
            serviceRequest.apiFeatures = featureArr;
            serviceRequest.defaultFeatures = featureArr;
            try {
                // With no broker nothing is sent. The callbacks carry the disconnect count read
                // under the lock.
                synchronized (serviceClient.lock) {
                    ServiceBroker serviceBroker = serviceClient.broker;
                    if (serviceBroker != null) {
                        int count = serviceClient.disconnectCount.get();
                        serviceBroker.getService(new ServiceCallbacks(serviceClient, count), serviceRequest);
                    }
                }
            } catch (DeadObjectException e10) {
                // DeadObjectException is a RemoteException, so it must be caught before the
                // broader clause; it posts message 6 instead of a failure result.
                Handler handler = serviceClient.handler;
                handler.sendMessage(handler.obtainMessage(6, serviceClient.disconnectCount.get(), 3));
            } catch (SecurityException e11) {
                throw e11;
            } catch (RemoteException | RuntimeException e12) {
                // Other failures post message 1 with result 8, tagged with the current disconnect
                // count.
                int i12 = serviceClient.disconnectCount.get();
                AttributeList attributes = new AttributeList(serviceClient, 8, null, null);
                Handler handler2 = serviceClient.handler;
                handler2.sendMessage(handler2.obtainMessage(1, i12, -1, attributes));
            }
            return;
        }
        ConnectionFailureListener failureListener = ((ServiceClient) this.delegate).connectionFailedListener;
        if (failureListener != null) {
            failureListener.onFailed(influence);
        }
    }
}
