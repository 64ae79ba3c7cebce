package app.util;

import fat.CachedSectorReader;
import fat.FatClusterEntry;
import fat.FatFixedEntry;
import fat.FileSystemLabels;
import fat.GptPartition;
import fat.Partition;
import fat.UnsupportedApplePartitionException;

import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.widget.r_2;

import com.lanmebex.nexususb.importer.R;

import d.BoxHeader;

import app.util2.e0_2;
import app.util2.r0_2;
import app.util2.u0_2;

import scsi.MassBlockDevice;

import app.log.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import media.metadata.ImageSize;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import u0.p0_2;

import app.batch.ItemSlot;

import storage.file.FileNode;
import storage.file.FileSystemType;

public abstract class MediaUtils implements f9.h_2 {

    public static volatile ClassLoader classLoader;
    public static volatile Thread loaderThread;

    public static void applyBitmapDensity(int targetDensity, int sourceDensity, BitmapFactory.Options options) {
        if (sourceDensity < targetDensity) {
            options.inScaled = false;
        } else {
            options.inSampleSize = 1;
            for (int ratio = sourceDensity / targetDensity; ratio >= 2; ratio >>= 1) {
                options.inSampleSize <<= 1;
            }
            options.inScaled = true;
            options.inDensity = sourceDensity;
            options.inTargetDensity = targetDensity * options.inSampleSize;
        }
    }

    public static SpannableStringBuilder buildBreadcrumb(ItemSlot folder) {
        FileNode fileNode = folder.takeItem();
        if (fileNode == null) {
            return null;
        }
        FileNode fileNode2 = folder.getPending();
        ArrayList<String> nameList = new ArrayList<>();
        while (fileNode2 != null && !fileNode.equals(fileNode2)) {
            nameList.add(fileNode2.getName());
            fileNode2 = fileNode2.getParent();
        }
        if (nameList.isEmpty()) {
            nameList.add("");
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        int highlightIndex = 0;
        String segment = "";
        while (!nameList.isEmpty()) {
            int i = nameList.size() - 1;
            segment = nameList.remove(i);
            ssb.append("/");
            ssb.append(segment);
        }
        if (segment != "") {
            highlightIndex = ssb.length() - segment.length();
        }
        if (segment != "") {
            int color = ((androidx.lifecycle.a_2) folder).f().getResources().getColor(R.color.colorAccent);
            ssb.setSpan(new ForegroundColorSpan(color), highlightIndex, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    public static byte mediaTypeOf(String mimeType) {
        if (mimeType == null) {
            return 0;
        }
        int slash = mimeType.indexOf('/');
        if (slash < 0) {
            return 0;
        }
        String topLevel = mimeType.substring(0, slash);
        switch (topLevel) {
            case "image":
                return 1;
            case "video":
                return 2;
            case "audio":
                return 4;
        }
        return 0;
    }

    public static BoxHeader queryFontFamily(Context context, r_2 request) throws PackageManager.NameNotFoundException {
        Uri fontFileUri;
        PackageManager packageManager = context.getPackageManager();
        Resources resources = context.getResources();
        String str2 = (String) request.c_3;
        ProviderInfo resolveContentProvider = packageManager.resolveContentProvider(str2, 0);
        if (resolveContentProvider == null) {
            throw new PackageManager.NameNotFoundException(androidx.activity.h_2.x("No package found for authority: ", str2));
        }
        if (!resolveContentProvider.packageName.equals((String) request.d)) {
            throw new PackageManager.NameNotFoundException("Found content provider " + str2 + ", but package was not " + ((String) request.d));
        }
        Signature[] signatureArr = packageManager.getPackageInfo(resolveContentProvider.packageName, 64).signatures;
        ArrayList arrayList = new ArrayList();
        for (Signature signature : signatureArr) {
            arrayList.add(signature.toByteArray());
        }
        c0.b_2 comparator = signatureComparator;
        Collections.sort(arrayList, comparator);
        List list4 = (List) request.f;
        if (list4 == null) {
            list4 = y3.a_2.R(request.b, resources);
        }
        int i2 = 0;
        while (true) {
            if (i2 >= list4.size()) {
                resolveContentProvider = null;
                break;
            }
            ArrayList list5 = new ArrayList((Collection) list4.get(i2));
            Collections.sort(list5, comparator);
            // The provider matches when both sorted certificate lists are equal.
            boolean matches = false;
            if (arrayList.size() == list5.size()) {
                matches = true;
                for (int j = 0; j < arrayList.size(); j++) {
                    if (!Arrays.equals((byte[]) arrayList.get(j), (byte[]) list5.get(j))) {
                        matches = false;
                        break;
                    }
                }
            }
            if (matches) {
                break;
            } else {
                i2++;
            }
        }
        if (resolveContentProvider == null) {
            return new BoxHeader(1, null, 1);
        }
        String str3 = resolveContentProvider.authority;
        ArrayList<c0.h_2> arrayList2 = new ArrayList<>();
        Uri build = new Uri.Builder().scheme("content").authority(str3).build();
        Uri build2 = new Uri.Builder().scheme("content").authority(str3).appendPath("file").build();
        Cursor cursor = null;
        try {
            String[] strArr = {"_id", "file_id", "font_ttc_index", "font_variation_settings", "font_weight", "font_italic", "result_code"};
            cursor = c0.c_2.a(context.getContentResolver(), build, strArr, "query = ?", new String[]{(String) request.e}, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int columnIndex = cursor.getColumnIndex("result_code");
                arrayList2 = new ArrayList<>();
                int columnIndex2 = cursor.getColumnIndex("_id");
                int columnIndex3 = cursor.getColumnIndex("file_id");
                int columnIndex4 = cursor.getColumnIndex("font_ttc_index");
                int columnIndex5 = cursor.getColumnIndex("font_weight");
                int columnIndex6 = cursor.getColumnIndex("font_italic");
                while (cursor.moveToNext()) {
                    int i3 = columnIndex != -1 ? cursor.getInt(columnIndex) : 0;
                    int i4 = columnIndex4 != -1 ? cursor.getInt(columnIndex4) : 0;
                    if (columnIndex3 == -1) {
                        fontFileUri = ContentUris.withAppendedId(build, cursor.getLong(columnIndex2));
                    } else {
                        fontFileUri = ContentUris.withAppendedId(build2, cursor.getLong(columnIndex3));
                    }
                    arrayList2.add(new c0.h_2(fontFileUri, i4, columnIndex5 != -1 ? cursor.getInt(columnIndex5) : 400, columnIndex6 != -1 && cursor.getInt(columnIndex6) == 1, i3));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new BoxHeader(0, arrayList2.toArray(new c0.h_2[0]), 1);
    }

    public static final Class<?> boxedClass(w8.b_2 kClass) {
        r0_2.n(kClass, "<this>");
        Class<?> jClass = ((s8.b_2) kClass).a();
        if (jClass.isPrimitive()) {
            String name = jClass.getName();
            switch (name) {
                case "byte":
                    jClass = Byte.class;
                    break;
                case "short":
                    jClass = Short.class;
                    break;
                case "int":
                    jClass = Integer.class;
                    break;
                case "long":
                    jClass = Long.class;
                    break;
                case "float":
                    jClass = Float.class;
                    break;
                case "double":
                    jClass = Double.class;
                    break;
                case "char":
                    jClass = Character.class;
                    break;
                case "boolean":
                    jClass = Boolean.class;
                    break;
                case "void":
                    jClass = Void.class;
                    break;
            }
        }
        return jClass;
    }

    public static String labelWithValue(int resId, Application application, Object value) {
        return getTitleLabel(application, resId) + " " + value;
    }

    public static String getTitleLabel(Context context, int resId) {
        String string;
        Resources resources = context.getResources();
        String getString = context.getString(resId);
        if (getString.charAt(getString.length() - 1) == ':') {
            string = getString + ' ';
        } else {
            string = resources.getString(R.string.label, context.getString(resId));
        }
        if (!Character.isTitleCase(string.charAt(0))) {
            char[] charArray = string.toCharArray();
            charArray[0] = Character.toTitleCase(string.charAt(0));
            string = String.copyValueOf(charArray);
        }
        return string;
    }

    /**
     * Swaps the given image size's width and height when the rotation will shift the dimensions
     * orthogonally.
     */
    public static final ImageSize swapSize(ImageSize imageSize, float futureRotationDegrees) {
        return futureRotationDegrees != 0.0f && futureRotationDegrees != 180.0f ? new ImageSize(imageSize.height, imageSize.width) : imageSize;
    }

    public static synchronized ClassLoader getClassLoader() {
        if (classLoader == null) {
            classLoader = loadContextClassLoader();
        }
        return classLoader;
    }

    public static synchronized ClassLoader loadContextClassLoader() {
        if (loaderThread == null) {
            loaderThread = findOrCreateLoaderThread();
            if (loaderThread == null) {
                return null;
            }
        }
        ClassLoader classLoaderLocal = null;
        synchronized (loaderThread) {
            try {
                classLoaderLocal = loaderThread.getContextClassLoader();
            } catch (SecurityException e) {
                // no-op, returns null CL
                e.getMessage();
            }
        }
        return classLoaderLocal;
    }

    public static synchronized Thread findOrCreateLoaderThread() {
        Thread thread = null;
        Thread thread2 = Looper.getMainLooper().getThread();
        ThreadGroup threadGroup = thread2.getThreadGroup();
        if (threadGroup == null) {
            return null;
        }
        synchronized (Void.class) {
            try {
                int activeGroupCount = threadGroup.activeGroupCount();
                ThreadGroup[] threadGroupArr = new ThreadGroup[activeGroupCount];
                threadGroup.enumerate(threadGroupArr);
                ThreadGroup threadGroup2 = null;
                for (int i = 0; i < activeGroupCount; i++) {
                    ThreadGroup threadGroup3 = threadGroupArr[i];
                    if ("dynamiteLoader".equals(threadGroup3.getName())) {
                        threadGroup2 = threadGroup3;
                        break;
                    }
                }
                if (threadGroup2 == null) {
                    threadGroup2 = new ThreadGroup(threadGroup, "dynamiteLoader");
                }
                int activeCount = threadGroup2.activeCount();
                Thread[] threadArr = new Thread[activeCount];
                threadGroup2.enumerate(threadArr);
                for (int i2 = 0; i2 < activeCount; i2++) {
                    Thread thread3 = threadArr[i2];
                    if ("GmsDynamite".equals(thread3.getName())) {
                        thread = thread3;
                        break;
                    }
                }
                if (thread == null) {
                    thread = new f_2(threadGroup2);
                    thread.setContextClassLoader(null);
                    thread.start();
                }
            } catch (SecurityException e) {
                // no-op, keeps whatever thread was found or created
                e.getMessage();
            }
        }
        return thread;
    }

    public abstract p0_2 decodeBuffer(t1.a_2 inputBuffer, ByteBuffer byteBuffer);

    @Override
    public p0_2 e(t1.a_2 inputBuffer) {
        ByteBuffer byteBuffer = inputBuffer.Z;
        byteBuffer.getClass();
        y3.a_2.f(byteBuffer.position() == 0 && byteBuffer.hasArray() && byteBuffer.arrayOffset() == 0);
        if (inputBuffer.i()) {
            return null;
        }
        return decodeBuffer(inputBuffer, byteBuffer);
    }

    public static boolean navigateUp(ItemSlot folder) {
        FileNode pending = folder.getPending();
        if (pending == null) {
            return false;
        }
        FileNode fileNode = folder.takeItem();
        if (fileNode == null || fileNode.equals(pending)) {
            return false;
        }
        pending = pending.getParent();
        if (pending == null) {
            return false;
        }
        folder.setItem(pending);
        return true;
    }

    public static final c0.b_2 signatureComparator = new c0.b_2(0);
    public static final String[] firebaseReservedNames = {"firebase_last_notification", "first_open_time", "first_visit_time", "last_deep_link_referrer", "user_id", "last_advertising_id_reset", "first_open_after_install", "lifetime_user_engagement", "session_user_engagement", "non_personalized_ads", "ga_session_number", "ga_session_id", "last_gclid", "session_number", "session_id"};
    public static final String[] firebaseShortNames = {"_ln", "_fot", "_fvt", "_ldl", "_id", "_lair", "_fi", "_lte", "_se", "_npa", "_sno", "_sid", "_lgclid", "_sno", "_sid"};

    // Motion photo XMP tags
    public static final String[] motionPhotoTags = {"Camera:MotionPhoto", "GCamera:MotionPhoto", "Camera:MicroVideo", "GCamera:MicroVideo"};
    public static final String[] motionPhotoTimestampTags = {"Camera:MotionPhotoPresentationTimestampUs", "GCamera:MotionPhotoPresentationTimestampUs", "Camera:MicroVideoPresentationTimestampUs", "GCamera:MicroVideoPresentationTimestampUs"};
    public static final String[] microVideoOffsetTags = {"Camera:MicroVideoOffset", "GCamera:MicroVideoOffset"};

    public static final int[] vectorAttrs = {
        android.R.attr.name, android.R.attr.tint, android.R.attr.height, android.R.attr.width, android.R.attr.alpha, android.R.attr.autoMirrored, android.R.attr.tintMode, android.R.attr.viewportWidth, android.R.attr.viewportHeight
    };

    public static final int[] groupAttrs = {
        android.R.attr.name, android.R.attr.pivotX, android.R.attr.pivotY, android.R.attr.scaleX, android.R.attr.scaleY, android.R.attr.rotation, android.R.attr.translateX, android.R.attr.translateY
    };

    public static final int[] pathAttrs = {
        android.R.attr.name, android.R.attr.fillColor, android.R.attr.pathData, android.R.attr.strokeColor, android.R.attr.strokeWidth, android.R.attr.trimPathStart, android.R.attr.trimPathEnd, android.R.attr.trimPathOffset, android.R.attr.strokeLineCap, android.R.attr.strokeLineJoin, android.R.attr.strokeMiterLimit, android.R.attr.strokeAlpha, android.R.attr.fillAlpha, android.R.attr.fillType
    };

    public static final int[] clipPathAttrs = {
        android.R.attr.name, android.R.attr.pathData, android.R.attr.fillType
    };

    public static final int[] drawableAttrs = {
        android.R.attr.drawable
    };

    public static final int[] animatedVectorAttrs = {
        android.R.attr.name, android.R.attr.animation
    };

    public static final int[] animatorAttrs = {
        android.R.attr.interpolator, android.R.attr.duration, android.R.attr.startOffset, android.R.attr.repeatCount, android.R.attr.repeatMode, android.R.attr.valueFrom, android.R.attr.valueTo, android.R.attr.valueType
    };

    public static final int[] orderingAttrs = {
        android.R.attr.ordering
    };

    public static final int[] propertyValuesAttrs = {
        android.R.attr.valueFrom, android.R.attr.valueTo, android.R.attr.valueType, android.R.attr.propertyName
    };

    public static final int[] keyframeAttrs = {
        android.R.attr.value, android.R.attr.interpolator, android.R.attr.valueType, android.R.attr.fraction
    };

    public static final int[] pathMotionAttrs = {
        android.R.attr.propertyName, android.R.attr.pathData, android.R.attr.propertyXName, android.R.attr.propertyYName
    };
    public static s1.c_2 parseMotionPhotoXmp(String xmpString) throws IOException, XmlPullParserException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xmpString));
        parser.next();
        if (!i8.m_2.r(parser, "x:xmpmeta")) {
            throw u0.r0_2.a("Couldn't find xmp metadata", null);
        }
        u0_2 items = u0_2.U0;
        // -9223372036854775807L marks an unset timestamp.
        long presentationTimestampUs = -9223372036854775807L;
        do {
            parser.next();
            if (i8.m_2.r(parser, "rdf:Description")) {
                // The first motion photo tag present decides whether this is a motion photo.
                boolean isMotionPhoto = false;
                for (int i = 0; i < motionPhotoTags.length; i++) {
                    String motionPhotoValue = i8.m_2.l(parser, motionPhotoTags[i]);
                    if (motionPhotoValue != null) {
                        isMotionPhoto = Integer.parseInt(motionPhotoValue) == 1;
                        break;
                    }
                }
                if (!isMotionPhoto) {
                    // Not a motion photo.
                    return null;
                }

                long motionPhotoPresentationTimestampUs = -9223372036854775807L;
                for (int i = 0; i < motionPhotoTimestampTags.length; i++) {
                    String timestampValue = i8.m_2.l(parser, motionPhotoTimestampTags[i]);
                    if (timestampValue != null) {
                        long parsedTimestamp = Long.parseLong(timestampValue);
                        if (parsedTimestamp != -1L) {
                            motionPhotoPresentationTimestampUs = parsedTimestamp;
                        }
                        break;
                    }
                }

                items = u0_2.U0;
                for (int i = 0; i < microVideoOffsetTags.length; i++) {
                    String microVideoOffsetValue = i8.m_2.l(parser, microVideoOffsetTags[i]);
                    if (microVideoOffsetValue == null) {
                        continue;
                    }
                    long microVideoOffset = Long.parseLong(microVideoOffsetValue);
                    Object[] entries = {new s1.b_2(0L, 0L, "image/jpeg"), new s1.b_2(microVideoOffset, 0L, "video/mp4")};
                    r0_2.i(2, entries);
                    items = e0_2.j(2, entries);
                    break;
                }
                presentationTimestampUs = motionPhotoPresentationTimestampUs;
            } else if (i8.m_2.r(parser, "Container:Directory")) {
                items = parseContainerDirectory(parser, "Container", "Item");
            } else if (i8.m_2.r(parser, "GContainer:Directory")) {
                items = parseContainerDirectory(parser, "GContainer", "GContainerItem");
            }
        } while (!i8.m_2.q(parser, "x:xmpmeta"));
        if (items.isEmpty()) {
            return null;
        }
        return new s1.c_2(presentationTimestampUs, items);
    }

    public static u0_2 parseContainerDirectory(
            XmlPullParser parser, String namespace, String itemNamespace)
            throws IOException, XmlPullParserException {
        r0_2.j(4, "initialCapacity");
        Object[] items = new Object[4];
        String itemStartTag = namespace + ":Item";
        String endTag = namespace + ":Directory";
        int count = 0;
        do {
            parser.next();
            if (i8.m_2.r(parser, itemStartTag)) {
                String mimeTag = itemNamespace + ":Mime";
                String semanticTag = itemNamespace + ":Semantic";
                String lengthTag = itemNamespace + ":Length";
                String paddingTag = itemNamespace + ":Padding";
                String mime = i8.m_2.l(parser, mimeTag);
                String semantic = i8.m_2.l(parser, semanticTag);
                String length = i8.m_2.l(parser, lengthTag);
                String padding = i8.m_2.l(parser, paddingTag);
                if (mime == null || semantic == null) {
                    return u0_2.U0;
                }
                s1.b_2 currentItem =
                        new s1.b_2(
                                length != null ? Long.parseLong(length) : 0L,
                                padding != null ? Long.parseLong(padding) : 0L,
                                mime);
                int newCount = count + 1;
                if (items.length < newCount) {
                    items = Arrays.copyOf(items, r0_2.w(items.length, newCount));
                }
                items[count] = currentItem;
                count = newCount;
            }
        } while (!i8.m_2.q(parser, endTag));
        return e0_2.j(count, items);
    }

}
