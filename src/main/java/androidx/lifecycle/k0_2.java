/*
 * Groups small interface implementations in one class. create builds a ViewModel through its
 * no-argument constructor. createSource turns a date or date-range string into a filter.
 * createExtractor picks a media source, using N's bit mask when no cached thumbnail file exists. M
 * logs an exception with key/value context.
 */
package androidx.lifecycle;

import android.content.Context;

import com.lanmebex.nexususb.importer.R;

import app.batch.DateRangeFilter;
import app.batch.PlayerFactory;
import app.batch.RangeEntry;
import filecopy.JobFactory;
import filecopy.JobType;
import filecopy.PathOperation;
import filecopy.TransferJob;
import app.log.Filter;
import media.metadata.FileTypeDetector;
import media.metadata.ImageInfo;
import media.metadata.ImageInfoWrapper;
import media.metadata.MediaDataSource2;
import app.media.metadata.ExtractorFactory;
import app.media.metadata.MediaMetaFile;
import storage.file.FileNode;
import storage.file.LocalFileHandle;
import app.thumbnail.BitmapSourceFactory;
import app.thumbnail.ThumbnailBitmapSource;
import app.ui.ItemIdProvider;
import app.ui.StateListener;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The app's default implementations of several small interfaces: the plain view-model factory,
 * the no-op state listener, the date filter source, section ids, the copy job factory and the
 * default media extractor.
 */
public class k0_2 implements ViewModelProvider.Factory, StateListener, PlayerFactory, ItemIdProvider, JobFactory, ExtractorFactory {

    public static k0_2 b1;

    public k0_2() {
    }

    public k0_2(Object unused) {
    }

    /**
     * Builds the message as the exception text plus the map, e.g. "E <a=1,b=2>"; keys and values
     * must be Strings or the casts fail.
     */
    public static void M(Exception ex, HashMap map) {
        StringBuilder sb = new StringBuilder(ex.toString());
        if (map != null && !map.isEmpty()) {
            sb.append(" <");
            // str starts empty and becomes "," after the first entry, so commas fall only between
            // pairs.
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

    /**
     * Returns a bit mask: 3 for the first list of extensions, or when the extension is in the
     * second list and both the mime type and a tag are in the codec set. Otherwise, for the third
     * list, bit 2 is set when the mime type is video/mjpeg or in the set, and bit 1 when any tag
     * is in the set.
     */
    public static int N(MediaMetaFile mediaMetaFile) {
        int i;
        String str = FileTypeDetector.getExtension(mediaMetaFile.getName()) + ".";
        if (".webm.3gp.3gpp.".contains(str)) {
            i = 1;
        } else {
            i = 0;
            // i stays 0 unless the mime type and at least one tag are both in the codec set, so a
            // partial match falls through to the next check.
            if (".m4v.mp4.mov.mkv.".contains(str)) {
                HashSet mediaTypes = MediaMetaFile.getCodecTypes();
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
        // mkv is in both lists, so an mkv file that missed the first check is classified here. An
        // avi with mime type video/mjpeg and no matching tag yields 2.
        if (".mkv.avi.ts.mpg.vob.mp2.".contains(FileTypeDetector.getExtension(mediaMetaFile.getName()) + ".")) {
            HashSet mediaTypes2 = MediaMetaFile.getCodecTypes();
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

    @Override
    public PathOperation createJob(FileNode fileNode, FileNode fileNode2, JobType jobType) {
        return new TransferJob(fileNode, fileNode2, jobType);
    }

    @Override
    public ImageInfo createExtractor(MediaMetaFile mediaMetaFile, Context context) {
        ImageInfoWrapper src = mediaMetaFile.currentResult();
        File cacheFile = ThumbnailBitmapSource.cacheFile(mediaMetaFile.file, context);
        // With no cache file path at all, the source's own info is used.
        if (cacheFile != null) {
            // An existing cache file wins and is read locally with the original source's size.
            if (cacheFile.exists()) {
                return new MediaDataSource2(new LocalFileHandle(cacheFile), src.getSize(), (byte) 1);
            }
            // Only bit 2 of N matters here, so a result of 2 or 3 selects the bitmap source.
            if ((N(mediaMetaFile) & 2) == 2) {
                return new BitmapSourceFactory();
            }
        }
        return src.info;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> cls) {
        try {
            try {
                // Only a no-argument constructor is used; missing, inaccessible or abstract
                // classes are wrapped in a RuntimeException naming the class.
                Object newInstance = cls.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                return (T) newInstance;
            } catch (NoSuchMethodException e2) {
                throw new RuntimeException("Cannot create an instance of ".concat(cls.toString()), e2);
            } catch (IllegalAccessException e3) {
                throw new RuntimeException("Cannot create an instance of ".concat(cls.toString()), e3);
            } catch (InstantiationException e4) {
                throw new RuntimeException("Cannot create an instance of ".concat(cls.toString()), e4);
            }
        } catch (Throwable th) {
            // The outer catch also sees the wrapped RuntimeExceptions and constructor failures the
            // inner catches do not handle, and rethrows each unchanged. rethrow always throws, so
            // this throw statement never completes.
            throw rethrow(th);
        }
    }

    @Override
    public boolean isShown() {
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void setLoading(boolean showLoading) {
    }

    /**
     * Returns null on a parse failure or a string starting with a dash.
     */
    @Override
    public Filter createSource(String str) {
        try {
            // Character 45 is '-'.
            int indexOf = str.indexOf(45);
            if (indexOf < 0) {
                Date parse = DateRangeFilter.DATE_FORMAT.parse(str);
                // A single date covers one day: from its parsed time to 86400000 ms later.
                return new DateRangeFilter(parse.getTime(), parse.getTime() + 86400000, str);
            } else if (indexOf <= 0) {
                return null;
            } else {
                Date parse2 = DateRangeFilter.DATE_FORMAT.parse(str.substring(0, indexOf));
                String substring = str.substring(indexOf + 1);
                // An empty part after the dash, as in "start-", ends the range now. Otherwise the
                // end date is pushed one day on, so the last day is included.
                long currentTimeMillis = substring.isEmpty() ? System.currentTimeMillis() : DateRangeFilter.DATE_FORMAT.parse(str.substring(indexOf + 1)).getTime() + 86400000;
                return new DateRangeFilter(parse2.getTime(), currentTimeMillis, str);
            }
        } catch (ParseException unused) {
            return null;
        }
    }

    @Override
    public long getId(Object item) {
        // Section rows are told apart by their title.
        return ((RangeEntry) item).titleRes;
    }

    @Override
    public String getName3(Context context) {
        // The filter source's display name comes from the app's date string.
        return context.getString(R.string.date);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
