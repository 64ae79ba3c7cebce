/*
 * Static helpers shared across the app: big-endian byte decoding, size formatting, gray-tone color
 * math, trace detection, file-descriptor mode parsing and opening, sort-order selection, album-art
 * lookup and argument checks. Mutable static state is small: the activity field read by
 * removeFromParent, and the reflection cache that isTraceEnabled fills on first use.
 * openFileDescriptor parses its mode with getOpenModeFlags, then either opens directly, delegates,
 * or returns one end of a pipe fed by a CopyTask on the caller's executor. applySortOrder builds
 * on getSortMode. checkNotNull, checkExpressionNotNull and checkParameterNotNull pass their
 * exception through trimStackTrace so the trace starts at the caller.
 */
package app.util2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Trace;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanmebex.nexususb.importer.R;

import app.sort.DateNameComparator;
import app.sort.ExtensionComparator;
import app.sort.NameIgnoreCaseComparator;
import app.sort.SizeNameComparator;

import app.thumbnail.ActivityHolder;
import app.ui.Sortable;
import app.storage.docs.UriDescriptorSource;
import media.metadata.AudioTrack;
import media.metadata.MediaDataSource2;
import storage.file.FileNode;
import storage.file.LocalFileHandle;
import androidx.core.graphics.ColorUtils;
import io.pipe.CopyTask;
import io.pipe.ProgressCallback;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Declared abstract and holding only static members, so it is used without creating instances.
 */
public abstract class AppUtils {
    /**
     * Read by position: index 0 gives 96000 and index 12 gives 7350.
     */
    public static final int[] sampleRates = new int[]{96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    public static final int[] channelConfigs = new int[]{0, 1, 2, 3, 4, 5, 6, 8, -1, -1, -1, 7, 8, -1, 8, -1};
    public static final byte[] tagBytes = {87, 77, 47, 87, 77, 67, 111, 108, 108, 101, 99, 116, 105, 111, 110, 73, 68};

    /**
     * removeFromParent casts this to the Activity (UsbExplorerActivity).
     */
    public static ActivityHolder activity;

    /**
     * The fallback mode comes from getCount(), and the stored value is read only when getTitle2()
     * gives a key. The sortable must also be a Fragment, because its context is needed to reach
     * the default SharedPreferences; any other type throws ClassCastException.
     */
    public static int getSortMode(Sortable sortable)
    {
        int sortMode;

        String key = sortable.getTitle2();
        sortMode = sortable.getCount();
        if (key != null)
        {
            // The preference key is the title plus "_sort", so a title of "files" reads
            // "files_sort". A negative stored value means descending order to applySortOrder.
            sortMode = androidx.preference.PreferenceManager.getDefaultSharedPreferences(((androidx.fragment.app.Fragment) sortable).getContext())
                    .getInt(key + "_sort", sortMode);
        }
        return sortMode;
    }

    /**
     * Accepts only "r", "rw" and "rwt", and never adds MODE_CREATE, so the target must already
     * exist. A null mode makes the String switch throw NullPointerException; any other text throws
     * IllegalArgumentException.
     */
    public static int getOpenModeFlags(String mode) {
        switch(mode) {
            case "r":
                return ParcelFileDescriptor.MODE_READ_ONLY;
            case "rw":
                return ParcelFileDescriptor.MODE_READ_WRITE;
            case "rwt":
                return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE;
            default:
                throw new IllegalArgumentException("Invalid Mode: " + mode);
        }
    }

    /**
     * Big-endian decode. Exactly four bytes go through getInt. For one to three bytes, a leading
     * short is read first and one trailing byte is shifted in: {0x01,0x02,0x03} gives 0x0102 << 8
     * | 0x03 = 0x010203. A single byte gives 0 << 8 | b, and an empty array gives 0.
     */
    public static int bytesToInt(byte[] data) {
        ByteBuffer wrap = ByteBuffer.wrap(data);
        if (data.length == 4) {
            return wrap.getInt();
        } else {
            int value = 0;
            if (wrap.remaining() >= 2) {
                // The mask stops sign extension, so {0xFF,0xFF} yields 65535 rather than -1.
                value = wrap.getShort() & 0xFFFF;
            }
            if (wrap.hasRemaining()) {
                value = value << 8 | (0xFF & wrap.get());
            }
            return value;
        }
    }

    /**
     * Same scheme for up to eight bytes, taking an int, then a short, then a byte, as far as the
     * length allows. Five bytes {0,0,0,1,0xFF} read the int 1 and then the byte: 1 << 8 | 0xFF =
     * 511. Seven bytes use all three steps.
     */
    public static long bytesToLong(byte[] data) {
        ByteBuffer wrap = ByteBuffer.wrap(data);
        if (data.length == 8) {
            return wrap.getLong();
        } else {
            long value = 0;
            if (wrap.remaining() >= 4) {
                value = wrap.getInt() & 0xFFFFFFFFL;
            }
            if (wrap.remaining() >= 2) {
                value = (value << 16) | (wrap.getShort() & 0xFFFFL);
            }
            if (wrap.hasRemaining()) {
                value = (value << 8) | (0xFFL & wrap.get());
            }
            return value;
        }
    }

    /**
     * Dividing by 102 and then by 10.0f keeps one truncated decimal. For example, 1610612736 bytes
     * / 106954752 = 15, shown as "1.5 GB". Values of 1024 or less come back as a bare number with
     * no unit.
     */
    public static String formatFileSize(long length) {
        return length > 1073741824
                ? length / (1024 * 1024 * 102) / 10.0f + " GB"
                : length > 1048576
                ? length / (1024 * 102) / 10.0f + " MB"
                : length > 1024
                    ? length / 102 / 10.0f + " KB" : Long.toString(length);
    }

    /**
     * Folds the high 32 bits onto the low 32 bits, the same mixing Long.hashCode uses.
     */
    public static int hashLong(long value)
    {
        return (int)(value ^ value >>> 32);
    }

    /**
     * Turns a lightness L* into a neutral gray, with a* and b* treated as zero, so x and z follow
     * the same cube as y. Below 1 it clamps to black and above 99 to white. For L* = 50: fy =
     * 66/116 = 0.569, cubed 0.184, so Y = 18.4 after scaling by whitePoint.
     */
    public static int labToColor(float l_star)
    {
        if (l_star < 1) {
            return Color.BLACK;
        } else if (l_star > 99) {
            return Color.WHITE;
        }

        float fy = (l_star + 16) / 116;

        // Above L* = 8 the cube of fy is used; below it the linear segment l_star / CIE_KAPPA is
        // used.
        float y = (l_star > 8) ?
                fy * fy * fy : l_star / CIE_KAPPA;
        float fx = fy * fy * fy;
        float fz = fx;

        boolean friction = fx > CIE_LINEAR_TO_CUBIC;
        float x = friction ? fx : (116 * fy - 16) / CIE_KAPPA;

        friction = fz > CIE_LINEAR_TO_CUBIC;
        float z = friction ? fz : (116 * fy - 16) / CIE_KAPPA;

        return ColorUtils.XYZToColor(x * whitePoint[0], y * whitePoint[1], z * whitePoint[2]);
    }

    /**
     * Cached by isTraceEnabled after the first reflective lookup, so Field and Method resolution
     * happens once per process.
     */
    public static Method isTagEnabledMethod;
    public static long traceTagApp;
    /**
     * Trace.isEnabled() is tried first. When that method or class is missing, the thrown error is
     * caught and the call falls through to reflection. Once the reflective method is cached, later
     * calls skip the first attempt entirely.
     */
    public static boolean isTraceEnabled()
    {
        try {
            if (isTagEnabledMethod == null) {
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
        }

        boolean isEnabled = false;
        try {
            if (isTagEnabledMethod == null) {
                Field traceTagAppField = Trace.class.getField("TRACE_TAG_APP");
                traceTagApp = traceTagAppField.getLong(null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
            }
            // Errors raised inside isTagEnabled arrive wrapped in InvocationTargetException and
            // are rethrown unwrapped. Lookup failures, such as a missing field, are only logged
            // and leave the result false.
            isEnabled = (Boolean) isTagEnabledMethod.invoke(null, traceTagApp);
        } catch (Exception e) {
            if (e instanceof InvocationTargetException) {
                final Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new RuntimeException(cause);
            }
            Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
        }

        return isEnabled;
    }

    private static final float CIE_LINEAR_TO_CUBIC = 0.008856452f;
    private static final float CIE_KAPPA = 903.2963f;

    /**
     * Applies the piecewise sRGB transfer curve and scales to 0–100. 255 gives 100 and 0 gives 0.
     * 128 normalizes to 0.502, so ((0.502 + 0.055) / 1.055)^2.4 ≈ 0.216, returned as about 21.6.
     */
    public static float gammaToLinear(int channel) {
        float normalizedChannel = channel / 255f;
        double response = normalizedChannel <= 0.04045f ? normalizedChannel / 12.92f : (float) Math.pow((normalizedChannel + 0.055f) / 1.055f, 2.4f);
        return 100f * (float) response;
    }

    /**
     * Unlike getOpenModeFlags, this checks for null explicitly and adds MODE_CREATE to every
     * writable mode. "w" and "wt" both truncate, while "wa" appends.
     */
    public static int getModeFlags(String mode) {
        if (mode == null) {
            throw new IllegalArgumentException("Invalid mode: " + mode);
        }
        switch(mode) {
            case "r":
                return ParcelFileDescriptor.MODE_READ_ONLY;
            case "w":
            case "wt":
                return ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
            case "wa":
                return ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND;
            case "rw":
                return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
            case "rwt":
                return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
            default:
                throw new IllegalArgumentException("Invalid mode: " + mode);
        }
    }

    /**
     * The view hierarchy may only change on the main thread. On any other thread the work is
     * handed to videoSurface.post and nothing is removed here.
     */
    public static void removeFromParent(final TextureView videoSurface) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            videoSurface.post(new androidx.activity.d_2(19, videoSurface));
        } else {
            if (activity != null) {
                // Only direct children of the content view are scanned, and matching is by
                // identity. A surface nested deeper, or a null activity, leaves the hierarchy
                // unchanged.
                ViewGroup parent = (ViewGroup) ((android.app.Activity) activity).findViewById(android.R.id.content);
                for (int i = 0; i < parent.getChildCount(); i++) {
                    if (parent.getChildAt(i) == videoSurface) {
                        parent.removeViewAt(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Finds the last frame whose class equals clazz and keeps only the frames after it. A trace of
     * [AppUtils.checkNotNull, Caller.run, …] keeps [Caller.run, …]. With no match, ix stays -1 and
     * the whole trace is kept.
     */
    public static void trimStackTrace(String clazz, RuntimeException e) {
        StackTraceElement[] trace = e.getStackTrace();
        int len = trace.length;
        int i;
        int ix = -1;
        for (i = 0; i < len; i++) {
            String className = trace[i].getClassName();
            if (clazz.equals(className)) {
                ix = i;
            }
        }

        e.setStackTrace(Arrays.copyOfRange(trace, ix + 1, len));
    }

    /**
     * Multiply, rotate left by 15, multiply. Integer overflow wraps silently, which the mixing
     * relies on.
     */
    public static int murmurHash(int k1) {
        k1 *= 0xcc9e2d51;
        k1 = Integer.rotateLeft(k1, 15);
        k1 *= 0x1b873593;
        return k1;
    }

    /**
     * The sign of the stored mode picks the direction and its magnitude picks the comparator. For
     * -2, getComparator(2) is fetched and then wrapped in Collections.reverseOrder. Zero counts as
     * ascending.
     */
    public static void applySortOrder(Sortable sortable) {
        int sortMode = getSortMode(sortable);
        int descending = sortMode >= 0 ? 1 : -1;

        sortMode = Math.abs(sortMode);
        Comparator comparator = sortable.getComparator(sortMode);
        if (descending == -1) {
            comparator = Collections.reverseOrder(comparator);
        }
        sortable.setComparator(comparator);
    }

    /**
     * Both null gives true; a null first argument with a non-null second gives false.
     */
    public static boolean nullSafeEquals(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    public static final String[] albumArtNames = {"Large.jpg", "Small.jpg"};
    /**
     * Reads 16 bytes from the buffer's current position and formats them as
     * {XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}. The first three groups are read little-endian and
     * the last two big-endian. Fewer than 16 remaining bytes throw BufferUnderflowException. The
     * buffer is left in big-endian order and advanced by 16.
     */
    public static void findAlbumArt(AudioTrack audioTrack, FileNode file, ByteBuffer uuidBytes) throws IOException {
        StringBuilder folderName = new StringBuilder("AlbumArt_{");
        uuidBytes.order(ByteOrder.LITTLE_ENDIAN);
        folderName.append(String.format("%08X", uuidBytes.getInt()));
        folderName.append('-');
        for (int i = 0; i < 2; i++) {
            folderName.append(String.format("%04X", uuidBytes.getShort() & 0xFFFF));
            folderName.append('-');
        }

        uuidBytes.order(ByteOrder.BIG_ENDIAN);

        folderName.append(String.format("%04X", uuidBytes.getShort() & 0xffff));
        folderName.append('-');
        for (int i = 0; i < 3; i++) {
            folderName.append(String.format("%04X", uuidBytes.getShort() & 0xffff));
        }
        folderName.append("}_");

        // Candidates are looked up in the track's own directory in albumArtNames order, so
        // Large.jpg wins over Small.jpg. If neither exists, no frame is added.
        FileNode parent = file.getParent();
        for (int i = 0; i < albumArtNames.length; i++) {
            file = parent.getChild(folderName.toString() +
                    albumArtNames[i]);
            if (file.exists()) {
                AudioTrack.addFrame(audioTrack, new MediaDataSource2(file));
                break;
            }
        }
    }

    private static final float MID_GRAY_LSTAR = 50;

    /**
     * Equals the cube of fy for L* = 50, times 100: (66/116)^3 × 100 ≈ 18.42.
     */
    public static float getMidGrayLuminance() {
        return 100f * (float) Math.pow((MID_GRAY_LSTAR + 16.0) / 116.0, 3.0);
    }

    public static final float[][] lmsMatrix = new float[][]{
            {0.401288f, 0.650173f, -0.051461f},
            {-0.250268f, 1.204414f, 0.045854f},
            {-0.002079f, 0.048952f, 0.953127f}
    };

    public static final float[][] lmsInverseMatrix =  new float[][] {
            {1.8620678f, -1.0112547f, 0.14918678f},
            {0.38752654f, 0.62144744f, -0.00897398f},
            {-0.0158415f, -0.03412294f, 1.0499644f}
    };

    /**
     * labToColor scales its normalized x, y and z by these entries. Y is 100, so L* = 100 maps to
     * Y = 100.
     */
    public static final float[] whitePoint = { 95.047f, 100f, 108.883f };

    /**
     * Row-major. The middle row sums to 1.0 (0.2126 + 0.7152 + 0.0722), so equal channels of 100
     * give Y = 100.
     */
    public static final float[][] rgbToXyzMatrix = new float[][] {
            {0.41233894f, 0.35762063f, 0.18051042f},
            {0.2126f, 0.7152f, 0.0722f},
            {0.01932141f, 0.11916382f, 0.9503448f}
    };

    /**
     * Only the first offset entries are checked, and the message names the first null index found.
     * An offset larger than the array length throws ArrayIndexOutOfBoundsException.
     */
    public static void checkNoNullElements(final int offset, final Object[] array) {
        for (int i = 0; i < offset; i++) {
            if (array[i] == null) {
                throw new NullPointerException(new StringBuilder(20).append("at index ").append(i).toString());
            }
        }
    }

    /**
     * Maps 0..6 to 1..7; every other input, including negatives and 7, maps to 0.
     */
    public static int indexToOneBased(int index)
    {
        switch (index)
        {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 7;
            default:
                return 0;
        }
    }

    public static void checkNotNegative(int value, String errorMessageTemplate) {
        if (value < 0) {
            throw new IllegalArgumentException(errorMessageTemplate + " cannot be negative but was: " + value);
        }
    }

    /**
     * The trace is trimmed so that it starts at the method that passed null rather than inside
     * this class.
     */
    public static void checkNotNull(Object value) {
        if (value == null) {
            NullPointerException exception = new NullPointerException();
            trimStackTrace(AppUtils.class.getName(), exception);
            throw exception;
        }
    }

    public static void checkNotNull(Object value, String message) {
        if (value == null) {
            NullPointerException exception = new NullPointerException(message);
            trimStackTrace(AppUtils.class.getName(), exception);
            throw exception;
        }
    }

    public static void checkExpressionNotNull(Object value, String expression) {
        if (value == null) {
            NullPointerException exception = new NullPointerException(expression + " must not be null");
            trimStackTrace(AppUtils.class.getName(), exception);
            throw exception;
        }
    }

    /**
     * The message names the calling method, found by walking the current thread's stack. Frames
     * before the first AppUtils frame belong to getStackTrace and the VM.
     */
    public static void checkParameterNotNull(Object value, String parameterName) {
        if (value == null) {
            StackTraceElement[] stackTrace = Thread.currentThread()
                    .getStackTrace();
            String targetClassName = AppUtils.class.getName();

            int index = 0;

            // skip frames up to the first one of this class
            while (!stackTrace[index].getClassName()
                    .equals(targetClassName)) {
                index++;
            }
            index ++;

            // pop stack up to caller
            while (stackTrace[index].getClassName()
                    .equals(targetClassName)) {
                index++;
            }

            // This is the first frame after the run of AppUtils frames. It yields messages such as
            // "Parameter specified as non-null is null: method Foo.bar, parameter name".
            StackTraceElement caller = stackTrace[index];

            String methodName = caller.getClassName() + "." + caller.getMethodName();

            String exceptionMessage =
                    "Parameter specified as non-null is null: method " + methodName
                            + ", parameter " + parameterName;
            NullPointerException exception =
                    new NullPointerException(exceptionMessage);
            trimStackTrace(AppUtils.class.getName(), exception);
            throw exception;
        }
    }

    public static void closeReaderQuietly(BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                //Quietly
            }
        }
    }

    /**
     * A null argument is ignored and IOException is swallowed, but RuntimeExceptions from close()
     * still propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                //Quietly
            }
        }
    }

    /**
     * Index 4 and any index outside 0..6 both give CENTER.
     */
    public static ImageView.ScaleType toScaleType(int index) {
        switch (index) {
            case 0:
                return ImageView.ScaleType.FIT_XY;
            case 1:
                return ImageView.ScaleType.FIT_START;
            case 2:
                return ImageView.ScaleType.FIT_CENTER;
            case 3:
                return ImageView.ScaleType.FIT_END;
            case 4:
            default:
                return ImageView.ScaleType.CENTER;
            case 5:
                return ImageView.ScaleType.CENTER_CROP;
            case 6:
                return ImageView.ScaleType.CENTER_INSIDE;
        }
    }

    /**
     * LocalFileHandle nodes are opened directly, without MODE_CREATE. UriDescriptorSource nodes
     * open their own descriptor. Any other node is bridged through a pipe, and a CopyTask on
     * executor moves the bytes while listener receives progress.
     */
    public static ParcelFileDescriptor openFileDescriptor(FileNode node, String mode,
                                                          ProgressCallback listener, ThreadPoolExecutor executor) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor;
        if (node instanceof LocalFileHandle) {
            parcelFileDescriptor =
                    ParcelFileDescriptor.open(((LocalFileHandle) node).file,
                            getOpenModeFlags(mode));
        } else if (node instanceof UriDescriptorSource) {
            parcelFileDescriptor =
                    ((UriDescriptorSource) node)
                            .openDescriptor(mode, listener);
        } else {
            // Fall back to copying the file through a pipe
            if (getOpenModeFlags(mode) == ParcelFileDescriptor.MODE_READ_ONLY) {
                // The caller gets the read end, descriptors[0], while the task streams
                // node.openReadChannel() into the write end, descriptors[1]. A reliable pipe lets
                // either side learn whether the other closed with an error.
                ParcelFileDescriptor[] descriptors = ParcelFileDescriptor.createReliablePipe();
                parcelFileDescriptor = descriptors[0];
                ParcelFileDescriptor clientReadStream = descriptors[1];
                try {
                    executor.execute(
                            new CopyTask(
                                    node.openReadChannel(),
                                    new FileOutputStream(
                                            clientReadStream.getFileDescriptor())
                                            .getChannel(),
                                    clientReadStream, listener,
                                    node.getName()));
                } catch (Throwable e) {
                    // If opening the channel or submitting the task fails, both pipe ends are
                    // closed before rethrowing, so no descriptor leaks to the caller.
                    closeQuietly(descriptors[0]);
                    closeQuietly(descriptors[1]);
                    throw e;
                }
            } else {
                // Reversed direction: the caller writes into descriptors[1], and the task reads
                // descriptors[0] into node.openWriteChannel().
                ParcelFileDescriptor[] descriptors = ParcelFileDescriptor.createReliablePipe();
                ParcelFileDescriptor serverReadStream = descriptors[0];
                parcelFileDescriptor = descriptors[1];
                FileInputStream inSide =
                        new FileInputStream(serverReadStream.getFileDescriptor());
                try {
                    executor.execute(
                            new CopyTask(
                                    inSide.getChannel(),
                                    node.openWriteChannel(),
                                    serverReadStream,
                                    listener,
                                    node.getName()));
                } catch (Throwable e) {
                    closeQuietly(descriptors[0]);
                    closeQuietly(descriptors[1]);
                    throw e;
                }
            }
        }
        return parcelFileDescriptor;
    }

    /**
     * Deletes children before their directory, and keeps going after a failure so as much as
     * possible is removed. It returns false if any delete failed. A directory whose listing
     * returns null is left untouched and reported as false.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            if (childFiles == null) {
                return false;
            }

            boolean success = true;
            for (File child : childFiles) {
                success &= deleteRecursively(child);
            }
            success &= file.delete();
            return success;
        } else {
            return file.delete();
        }
    }

    /**
     * Identity comes first, so two nulls, or the same instance, are equal without calling equals.
     */
    public static boolean objectsEqual(@Nullable Object a, @Nullable Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Compares entry sets, so maps of different implementations holding the same key-value pairs
     * are equal. A non-Map object gives false.
     */
    public static boolean mapEquals(@Nullable Map<?, ?> self,
                                    @Nullable Object object) {
        if (self == object) {
            return true;
        } else if (object instanceof Map) {
            Map<?, ?> o = (Map<?, ?>) object;
            return self.entrySet().equals(o.entrySet());
        }
        return false;
    }

    /**
     * A negative minCapacity signals that the caller's size arithmetic overflowed. Growth is 1.5x
     * plus one: 10 becomes 16.
     */
    public static int newCapacity(int oldCapacity, int minCapacity) {
        if (minCapacity < 0) {
            throw new AssertionError("cannot store more than MAX_VALUE elements");
        }
        int newCapacity = oldCapacity + (oldCapacity >> 1) + 1;
        if (newCapacity < minCapacity) {
            // When that is still too small, this takes the smallest power of two at least
            // minCapacity: 20 gives highestOneBit(19) << 1 = 32, and 64 stays 64.
            newCapacity = Integer.highestOneBit(minCapacity - 1) << 1;
        }
        // Covers overflow from either step. A minCapacity of 2^30 + 1 shifts to 2^31, which wraps
        // negative, so MAX_VALUE is returned.
        if (newCapacity < 0) {
            newCapacity = Integer.MAX_VALUE;
        }
        return newCapacity;
    }

    /**
     * Only 1 to 4 are known. Zero, negatives and larger values throw, so reversed order must be
     * applied by the caller.
     */
    public static Comparator getComparatorForType(int sortMode) {
        switch (sortMode)
        {
            case 1:
                return NameIgnoreCaseComparator.INSTANCE;
            case 2:
                return DateNameComparator.INSTANCE;
            case 3:
                return ExtensionComparator.INSTANCE;
            case 4:
                return SizeNameComparator.INSTANCE;
            default:
                throw new IllegalArgumentException(
                        "Unknown Type: " + sortMode);
        }
    }

    /**
     * Sizes the buffer from available() and expects a single read to fill it. More than 64 MiB is
     * refused, a short read throws "Read underflow", and leftover data throws "Read overflow".
     * Closing the stream also closes fd.
     */
    public static byte[] readAllBytes(FileDescriptor fd) throws IOException {
        byte[] bytes;
        try (FileInputStream in = new FileInputStream(fd)) {
            int available = in.available();
            if (available > 1024 * 1024 * 64)
                throw new IOException("File exceeds MAX size for byte[]");
            bytes = new byte[available];
            int bytesRead = in.read(bytes);
            if (bytesRead < available)
                throw new IOException("Read underflow");
            if (in.available() > 0)
                throw new IOException("Read overflow");
        }
        return bytes;
    }

}
