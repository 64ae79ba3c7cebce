/*
 * Static helpers for decoding and showing media: bitmap decode scaling from two densities, a
 * breadcrumb path string for a folder slot, a code for a MIME type's top-level type, formatted
 * resource labels, and width/height swaps for rotation. buildBreadcrumb and navigateUp read the
 * same ItemSlot pair: takeItem gives the node the walk stops at, and getPending gives the node it
 * starts from. The rest is constant tables: Firebase parameter names paired by index with short
 * names, XMP tag names, and framework attribute id lists.
 */
package app.util;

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

import com.lanmebex.nexususb.importer.R;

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

import app.batch.ItemSlot;

import storage.file.FileNode;
import storage.file.FileSystemType;

public abstract class MediaUtils {

    public static volatile ClassLoader classLoader;
    public static volatile Thread loaderThread;

    /**
     * Decodes at native size when the source density is below the target. Otherwise it sets
     * inSampleSize to the largest power of two not above sourceDensity / targetDensity, and lets
     * density scaling do the rest. Example: source 480 and target 160 give ratio 3, one loop pass,
     * inSampleSize 2 and inTargetDensity 320. Subsampling halves the image, then 480→320 scaling
     * gives the full one-third. targetDensity is a divisor and must be nonzero.
     */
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
            // Multiplying by inSampleSize scales up only the part of the ratio that subsampling
            // did not already cover.
            options.inTargetDensity = targetDensity * options.inSampleSize;
        }
    }

    /**
     * Returns null when takeItem yields nothing. Otherwise it gathers names from getPending
     * upward, excluding the takeItem node, and emits them root-first, each after a "/". Example:
     * stop node R and pending R/a/b collect [b, a], which gives "/a/b". An empty walk yields "/".
     */
    public static SpannableStringBuilder buildBreadcrumb(ItemSlot folder) {
        FileNode fileNode = folder.takeItem();
        if (fileNode == null) {
            return null;
        }
        FileNode fileNode2 = folder.getPending();
        ArrayList<String> nameList = new ArrayList<>();
        // If pending is not below the stop node, the walk runs until getParent returns null,
        // collecting every ancestor.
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
        // Removing from the end reverses the leaf-first list, and segment is left holding the
        // deepest name.
        while (!nameList.isEmpty()) {
            int i = nameList.size() - 1;
            segment = nameList.remove(i);
            ssb.append("/");
            ssb.append(segment);
        }
        if (segment != "") {
            // For "/a/b" with segment "b", the span starts at 3 and covers only the last name.
            highlightIndex = ssb.length() - segment.length();
        }
        if (segment != "") {
            // Casts folder to AndroidViewModel, so an ItemSlot that is not one throws
            // ClassCastException here.
            int color = ((androidx.lifecycle.AndroidViewModel) folder).getApplication().getResources().getColor(R.color.colorAccent);
            ssb.setSpan(new ForegroundColorSpan(color), highlightIndex, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    /**
     * Only the text before the first '/' is compared, and the comparison is case-sensitive.
     * "video/mp4" gives 2, while "Video/mp4", a string with no slash, or null gives 0. Image,
     * video and audio map to the powers of two 1, 2 and 4.
     */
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

    /**
     * The value is joined by string concatenation, so a null value prints as "null".
     */
    public static String labelWithValue(int resId, Context application, Object value) {
        return getTitleLabel(application, resId) + " " + value;
    }

    /**
     * A resource string that already ends in ':' only gets a trailing space. Any other string is
     * passed through the R.string.label format. The first character of the result is then forced
     * to title case.
     */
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
        // Only exactly 0 and 180 keep the input. For any other angle, such as 90 or 270, a
        // 1920x1080 size becomes a new 1080x1920 ImageSize.
        return futureRotationDegrees != 0.0f && futureRotationDegrees != 180.0f ? new ImageSize(imageSize.height, imageSize.width) : imageSize;
    }

    /**
     * Returns false, leaving the slot unchanged, when there is no pending node, no item, pending
     * already equals the item, or pending has no parent. Otherwise it stores the pending node's
     * parent with setItem and returns true.
     */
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

    public static final String[] firebaseReservedNames = {"firebase_last_notification", "first_open_time", "first_visit_time", "last_deep_link_referrer", "user_id", "last_advertising_id_reset", "first_open_after_install", "lifetime_user_engagement", "session_user_engagement", "non_personalized_ads", "ga_session_number", "ga_session_id", "last_gclid", "session_number", "session_id"};
    /**
     * Paired by index with firebaseReservedNames, and both arrays hold 15 entries.
     * ga_session_number and session_number both map to _sno, and ga_session_id and session_id both
     * map to _sid.
     */
    public static final String[] firebaseShortNames = {"_ln", "_fot", "_fvt", "_ldl", "_id", "_lair", "_fi", "_lte", "_se", "_npa", "_sno", "_sid", "_lgclid", "_sno", "_sid"};

    // Motion photo XMP tags
    public static final String[] motionPhotoTags = {"Camera:MotionPhoto", "GCamera:MotionPhoto", "Camera:MicroVideo", "GCamera:MicroVideo"};
    /**
     * Aligned by index with motionPhotoTags: same prefix, and the same MotionPhoto or MicroVideo
     * variant.
     */
    public static final String[] motionPhotoTimestampTags = {"Camera:MotionPhotoPresentationTimestampUs", "GCamera:MotionPhotoPresentationTimestampUs", "Camera:MicroVideoPresentationTimestampUs", "GCamera:MicroVideoPresentationTimestampUs"};
    /**
     * Holds only the MicroVideo forms, under both the Camera and GCamera prefixes.
     */
    public static final String[] microVideoOffsetTags = {"Camera:MicroVideoOffset", "GCamera:MicroVideoOffset"};

    /**
     * Each attribute array lists framework attribute ids for one vector-drawable or animation XML
     * element.
     */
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

}
