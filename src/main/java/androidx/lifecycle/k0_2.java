package androidx.lifecycle;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.widget.o4_2;

import com.google.android.gms.internal.measurement.f7_2;
import com.google.android.gms.internal.measurement.n3_2;
import com.google.android.gms.internal.measurement.z3_2;
import com.google.firebase.analytics.connector.internal.AnalyticsConnectorRegistrar;
import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.importer.R;

import batch.BatchEntry;
import app.batch.DateRangeFilter;
import app.batch.PlayerFactory;
import buffers.InputBuffer;
import clock.TimeSource;
import components.ComponentFactory;
import decoding.MetadataDecoder;
import drm.EventDispatcher;
import drm.FailedSession;
import drm.Session;
import drm.SessionException;
import drm.SessionProvider;
import drm.SessionReference;
import drm.UnsupportedDrmError;
import encoding.EncoderRegistry;
import extract.InputReader;
import extract.SeekTable;
import extract.UnseekableTable;
import extras.ExtrasBundle;
import fat.CorruptionException;
import fat.LogSink;
import filecopy.JobFactory;
import filecopy.JobType;
import filecopy.PathOperation;
import filecopy.TransferJob;
import format.TrackFormat;
import grouping.GroupKey;
import icy.IcyTagDecoder;
import id3.Id3TagDecoder;
import jsonencoding.JsonEncoderRegistry;
import limits.SessionLimits;
import loading.LoadCallback;
import app.log.Filter;
import media.metadata.FileTypeDetector;
import media.metadata.ImageInfo;
import media.metadata.ImageInfoWrapper;
import media.metadata.MediaDataSource2;
import app.media.metadata.ExtractorFactory;
import app.media.metadata.MediaMetaFile;
import meter.BandwidthEstimator;
import multidecoder.CombinedDecoder;
import parse.EntryFlags;
import app.parse.EntryParser;
import app.parse.ParsedEntry;
import player.PlayerRef;
import report.ErrorReporter;
import reports.BatchedRequest;
import reports.BatchedRequestEncoder;
import reports.BatchedRequestImpl;
import reports.ClientDetails;
import reports.ClientDetailsEncoder;
import reports.ClientDetailsImpl;
import reports.ClientInfo;
import reports.ClientInfoEncoder;
import reports.ClientInfoImpl;
import reports.EventRecord;
import reports.EventRecordEncoder;
import reports.EventRecordImpl;
import reports.NetworkDetails;
import reports.NetworkDetailsEncoder;
import reports.NetworkDetailsImpl;
import reports.RequestRecord;
import reports.RequestRecordEncoder;
import reports.RequestRecordImpl;
import scte35.SpliceDecoder;
import selection.AdaptiveSelection;
import selection.BaseSelection;
import selection.FixedSelection;
import selection.Selection;
import selection.SelectionDefinition;
import selection.SelectionFactory;
import source.SampleReader;
import storage.file.FileNode;
import storage.file.LocalFileHandle;
import tasks.TaskListener;
import text.DirectionAlgorithm;
import text.DirectionHeuristic;
import text.DirectionHeuristics;
import app.thumbnail.BitmapSourceFactory;
import app.thumbnail.ThumbnailBitmapSource;
import tracking.EventLogger;
import app.ui.ItemIdProvider;
import app.ui.StateListener;
import app.util2.AppUtils;
import util.IndexedList;
import util.ParameterList;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class k0_2 implements q0_2, z3_2, DirectionAlgorithm, SessionProvider, TaskListener, ComponentFactory, GroupKey, SampleReader, SelectionFactory, TimeSource, EventLogger, EntryParser, StateListener, PlayerFactory, ItemIdProvider, LogSink, JobFactory, ExtractorFactory, LoadCallback {

    public static final k0_2 c = new k0_2();
    public static final k0_2 X = new k0_2();
    public static final k0_2 Y = new k0_2();

    public static final k0_2 Z = new k0_2();
    public static final k0_2 U0 = new k0_2();

    public static final k0_2 V0 = new k0_2();
    public static final k0_2 W0 = new k0_2();
    public static final k0_2 X0 = new k0_2();
    public static final k0_2 Y0 = new k0_2();
    public static final k0_2 Z0 = new k0_2();
    public static final k0_2 c1 = new k0_2();
    public static k0_2 a1;
    public static k0_2 b1;

    public k0_2() {
    }

    public k0_2(int i) {
    }

    public k0_2(androidx.activity.h_2 activityHelper) {
    }

    public static ParsedEntry L(ErrorReporter errorReporter) {
        SessionLimits sessionLimits = new SessionLimits(8, 4);
        EntryFlags entryFlags = new EntryFlags(true, false, false);
        errorReporter.getClass();
        long currentTimeMillis = System.currentTimeMillis() + 3600000;
        return new ParsedEntry(currentTimeMillis, sessionLimits, entryFlags, 10.0d, 1.2d, 60);
    }

    public static void M(Exception ex, HashMap map) {
        StringBuilder sb = new StringBuilder(ex.toString());
        if (map != null && !map.isEmpty()) {
            sb.append(" <");
            String str = "";
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                sb.append(str);
                sb.append((String) entry.getKey());
                sb.append('=');
                sb.append((String) entry.getValue());
                str = ",";
            }
            sb.append('>');
        }
        Logger.getLogger("NioSocketServer").log(Level.WARNING, sb.toString(), (Throwable) ex);
    }

    public static int N(MediaMetaFile mediaMetaFile) {
        int i;
        String str = FileTypeDetector.getExtension(mediaMetaFile.getName()) + ".";
        if (".webm.3gp.3gpp.".contains(str)) {
            i = 1;
        } else {
            i = 0;
            if (".m4v.mp4.mov.mkv.".contains(str)) {
                HashSet mediaTypes = MediaMetaFile.getMediaTypes();
                if (mediaTypes.contains(mediaMetaFile.mimeType)) {
                    for (String str2 : mediaMetaFile.tags) {
                        if (mediaTypes.contains(str2)) {
                            i = 1;
                            break;
                        }
                    }
                }
            }
        }
        if (i != 0) {
            return 3;
        }
        if (".mkv.avi.ts.mpg.vob.mp2.".contains(FileTypeDetector.getExtension(mediaMetaFile.getName()) + ".")) {
            HashSet mediaTypes2 = MediaMetaFile.getMediaTypes();
            String str3 = mediaMetaFile.mimeType;
            int i2 = ("video/mjpeg".equals(str3) || mediaTypes2.contains(str3)) ? 2 : 0;
            for (String str4 : mediaMetaFile.tags) {
                if (mediaTypes2.contains(str4)) {
                    i2 |= 1;
                }
            }
            return i2;
        }
        return 0;
    }

    public static boolean Q(byte[] bs, int index, int limit) {
        while (index < limit && bs[index] >= 0) {
            index++;
        }
        while (index < limit) {
            int next = index + 1;
            byte first = bs[index];
            if (first < 0) {
                if (first < -32) {
                    if (next >= limit) {
                        return first == 0;
                    }
                    if (first < -62 || bs[next] > -65) {
                        return false;
                    }
                    index = next + 1;
                } else if (first < -16) {
                    if (next >= limit - 1) {
                        return f7_2.a(bs, next, limit) == 0;
                    }
                    int thirdIndex = next + 1;
                    byte second = bs[next];
                    if (second > -65 || ((first == -32 && second < -96) || (first == -19 && second >= -96))) {
                        return false;
                    }
                    index = thirdIndex + 1;
                    if (bs[thirdIndex] > -65) {
                        return false;
                    }
                } else {
                    if (next >= limit - 2) {
                        return f7_2.a(bs, next, limit) == 0;
                    }
                    int thirdIndex = next + 1;
                    int second = bs[next];
                    if (second > -65 || (((first << 28) + (second + 112)) >> 30) != 0) {
                        return false;
                    }
                    int fourthIndex = thirdIndex + 1;
                    if (bs[thirdIndex] > -65) {
                        return false;
                    }
                    index = fourthIndex + 1;
                    if (bs[fourthIndex] > -65) {
                        return false;
                    }
                }
            } else {
                index = next;
            }
        }
        return true;
    }

    @Override
    public PathOperation p(FileNode fileNode, FileNode fileNode2, JobType jobType) {
        return new TransferJob(fileNode, fileNode2, jobType);
    }

    @Override
    public ImageInfo v(MediaMetaFile mediaMetaFile, Context context) {
        ImageInfoWrapper src = mediaMetaFile.getInfoWrapper();
        File cacheFile = ThumbnailBitmapSource.cacheFile(mediaMetaFile.location, context);
        if (cacheFile != null) {
            if (cacheFile.exists()) {
                return new MediaDataSource2(new LocalFileHandle(cacheFile), src.getSize(), (byte) 1);
            }
            if ((N(mediaMetaFile) & 2) == 2) {
                return new BitmapSourceFactory();
            }
        }
        return src.info;
    }

    @Override
    public void A(Level level, String str, IFileSystem iFileSystem) {
        try {
            StringBuilder sb = new StringBuilder(level.toString());
            sb.append(' ');
            sb.append(str);
            if (iFileSystem != null) {
                sb.append(' ');
                sb.append(iFileSystem.getClass().getName());
            }
            throw new CorruptionException(sb.toString());
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public SessionReference C(EventDispatcher eventDispatcher, TrackFormat format) {
        return SessionReference.EMPTY;
    }

    @Override
    public void D(long j) {
    }

    public Selection[] J(SelectionDefinition[] definitions, BandwidthEstimator bandwidthEstimator) {
        BaseSelection selection;
        IndexedList parameterLists = AdaptiveSelection.buildParameterLists(definitions);
        Selection[] selections = new Selection[definitions.length];
        for (int i = 0; i < definitions.length; i++) {
            SelectionDefinition definition = definitions[i];
            if (definition != null) {
                int[] tracks = definition.tracks;
                if (tracks.length != 0) {
                    if (tracks.length == 1) {
                        selection = new FixedSelection(tracks[0], definition.type, definition.group);
                    } else {
                        selection = new AdaptiveSelection(definition.group, tracks, definition.type, 10000, 25000, (ParameterList) parameterLists.get(i));
                    }
                    selections[i] = selection;
                }
            }
        }
        return selections;
    }

    public long K() {
        return System.currentTimeMillis();
    }

    public boolean G(int level) {
        return 4 <= level || Log.isLoggable("FirebaseCrashlytics", level);
    }

    public void H(EncoderRegistry encoderRegistry) {
        BatchedRequestEncoder batchedRequestEncoder = BatchedRequestEncoder.INSTANCE;
        JsonEncoderRegistry registry = (JsonEncoderRegistry) encoderRegistry;
        registry.register(BatchedRequest.class, batchedRequestEncoder);
        registry.register(BatchedRequestImpl.class, batchedRequestEncoder);
        Class<RequestRecord> requestRecordClass = RequestRecord.class;
        RequestRecordEncoder requestRecordEncoder = RequestRecordEncoder.INSTANCE;
        registry.register(requestRecordClass, requestRecordEncoder);
        registry.register(RequestRecordImpl.class, requestRecordEncoder);
        Class<ClientDetails> clientDetailsClass = ClientDetails.class;
        ClientDetailsEncoder clientDetailsEncoder = ClientDetailsEncoder.INSTANCE;
        registry.register(clientDetailsClass, clientDetailsEncoder);
        registry.register(ClientDetailsImpl.class, clientDetailsEncoder);
        Class<ClientInfo> clientInfoClass = ClientInfo.class;
        ClientInfoEncoder clientInfoEncoder = ClientInfoEncoder.INSTANCE;
        registry.register(clientInfoClass, clientInfoEncoder);
        registry.register(ClientInfoImpl.class, clientInfoEncoder);
        Class<EventRecord> eventRecordClass = EventRecord.class;
        EventRecordEncoder eventRecordEncoder = EventRecordEncoder.INSTANCE;
        registry.register(eventRecordClass, eventRecordEncoder);
        registry.register(EventRecordImpl.class, eventRecordEncoder);
        Class<NetworkDetails> networkDetailsClass = NetworkDetails.class;
        NetworkDetailsEncoder networkDetailsEncoder = NetworkDetailsEncoder.INSTANCE;
        registry.register(networkDetailsClass, networkDetailsEncoder);
        registry.register(NetworkDetailsImpl.class, networkDetailsEncoder);
    }

    @Override
    public Session i(EventDispatcher eventDispatcher, TrackFormat format) {
        if (format.drmInitData == null) {
            return null;
        }
        return new FailedSession(new SessionException(new UnsupportedDrmError(), 6001));
    }

    @Override
    public Object F(o4_2 container) {
        return AnalyticsConnectorRegistrar._lambda$getComponents$0(container);
    }

    public void P(String str) {
        if (G(2)) {
            Log.v("FirebaseCrashlytics", str, (Throwable) null);
        }
    }

    @Override
    public void a() {
    }

    @Override
    public long b(InputReader inputReader) {
        return -1L;
    }

    @Override
    public Object c() {
        throw new IllegalStateException();
    }

    @Override
    public void d() {
    }

    @Override
    public void e(boolean z) {
    }

    @Override
    public int E(TrackFormat format) {
        return format.drmInitData != null ? 1 : 0;
    }

    @Override
    public void B(Looper looper, PlayerRef playerRef) {
    }

    @Override
    public boolean f() {
        return true;
    }

    @Override
    public o0_2 g(Class cls) {
        try {
            AppUtils.checkParameterNotNull(cls, "modelClass");
            try {
                Object newInstance = cls.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                AppUtils.checkNotNullWithSuffix(newInstance, "{\n                modelC\u2026wInstance()\n            }");
                return (o0_2) newInstance;
            } catch (NoSuchMethodException e2) {
                throw new RuntimeException("Cannot create an instance of ".concat(cls.toString()), e2);
            } catch (IllegalAccessException e3) {
                throw new RuntimeException("Cannot create an instance of ".concat(cls.toString()), e3);
            } catch (InstantiationException e4) {
                throw new RuntimeException("Cannot create an instance of ".concat(cls.toString()), e4);
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public o0_2 o(Class cls, ExtrasBundle extras) {
        return androidx.activity.h_2.a(this, cls, extras);
    }

    @Override
    public int q(n3_2 holder, InputBuffer inputBuffer, int readFlags) {
        inputBuffer.flags = 4;
        return -4;
    }

    @Override
    public boolean r() {
        return false;
    }

    @Override
    public SeekTable s() {
        return new UnseekableTable(-9223372036854775807L);
    }

    @Override
    public int t(CharSequence charSequence, int count) {
        int end = count + 0;
        int state = 2;
        for (int index = 0; index < end && state == 2; index++) {
            byte directionality = Character.getDirectionality(charSequence.charAt(index));
            DirectionHeuristic heuristic = DirectionHeuristics.DEFAULT;
            if (directionality != 0) {
                if (directionality == 1 || directionality == 2) {
                    state = 0;
                    continue;
                }
                switch (directionality) {
                    case 14:
                    case 15:
                        break;
                    case 16:
                    case 17:
                        state = 0;
                        continue;
                    default:
                        state = 2;
                        continue;
                }
            }
            state = 1;
        }
        return state;
    }

    @Override
    public String u() {
        return null;
    }

    @Override
    public void w() {
    }

    @Override
    public void x(String str, long j) {
    }

    @Override
    public int y(long j) {
        return 0;
    }

    @Override
    public Filter h(String str) {
        try {
            int indexOf = str.indexOf(45);
            if (indexOf < 0) {
                Date parse = DateRangeFilter.DATE_FORMAT.parse(str);
                return new DateRangeFilter(parse.getTime(), parse.getTime() + 86400000, str);
            } else if (indexOf <= 0) {
                return null;
            } else {
                Date parse2 = DateRangeFilter.DATE_FORMAT.parse(str.substring(0, indexOf));
                String substring = str.substring(indexOf + 1);
                long currentTimeMillis = substring.isEmpty() ? System.currentTimeMillis() : DateRangeFilter.DATE_FORMAT.parse(str.substring(indexOf + 1)).getTime() + 86400000;
                return new DateRangeFilter(parse2.getTime(), currentTimeMillis, str);
            }
        } catch (ParseException unused) {
            return null;
        }
    }

    @Override
    public void z() {
    }

    @Override
    public long j(Object item) {
        BatchEntry entry = (BatchEntry) item;
        return entry.time;
    }

    @Override
    public String l(String format, String itemManipulator) {
        return null;
    }

    @Override
    public String k(Context context) {
        return context.getString(R.string.date);
    }

    @Override
    public ParsedEntry m(ErrorReporter errorReporter, JSONObject jsonObject) {
        return L(errorReporter);
    }

    public MetadataDecoder I(TrackFormat format) {
        String str = format.sampleMimeType;
        if (str != null) {
            switch (str) {
                case "application/vnd.dvb.ait":
                    return new CombinedDecoder(0);
                case "application/x-icy":
                    return new IcyTagDecoder();
                case "application/id3":
                    return new Id3TagDecoder(null);
                case "application/x-emsg":
                    return new CombinedDecoder(1);
                case "application/x-scte35":
                    return new SpliceDecoder();
                default:
                    break;
            }
        }
        throw new IllegalArgumentException(androidx.activity.h_2.x("Attempted to create decoder for unsupported MIME type: ", str));
    }

    public boolean O(TrackFormat format) {
        String str = format.sampleMimeType;
        return "application/id3".equals(str) || "application/x-emsg".equals(str) || "application/x-scte35".equals(str) || "application/x-icy".equals(str) || "application/vnd.dvb.ait".equals(str);
    }

    @Override
    public void n(boolean z) {
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
