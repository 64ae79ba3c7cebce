package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.media.image.BitmapDecoder;
import app.media.metadata.BaseExtractor;
import app.media.metadata.BitmapRequest;
import app.media.metadata.MediaEntry;
import app.media.metadata.MetaFileTypes;
import media.metadata.FileTypeDetector;
import media.metadata.ImageInfoWrapper;
import androidx.preference.PreferenceManager;
import storage.file.FileNode;
import storage.file.LocalFileHandle;

/** Type and RAW-as-JPEG helpers shared by the providers. */
public final class Preconditions {
    /** RAW extensions (the "raw" group of MetaFileTypes). */
    public static final String RAW_EXTENSIONS = ".cr2.nef.nrw.arw.sr2.rw2.rwl.srw.orf.raf.dng.pef.cr3.";
    /** The last read value of the "extractRawJpeg" preference. */
    public static Boolean cachedFlag;
    /** Reports a failed job of a provider's batch to the log (the provider call itself returns). */
    public static final filecopy.ErrorHandler fileCallback = new filecopy.ErrorHandler() {
        @Override
        public boolean handleError(filecopy.Job job, IOException e) {
            app.log.LogUtil.appendRecord(java.util.logging.Level.WARNING, "provider", job.getFileName(), e);
            return false;
        }
    };

    private Preconditions() {
    }

    public static String getMimeType(FileNode file, Context context) {
        if (file.isDirectory()) {
            return DocumentsContract.Document.MIME_TYPE_DIR;
        }
        String type = FileTypeDetector.getMimeType(file.getName());
        return type == null ? "application/octet-stream" : type;
    }

    /** True for a RAW photo while "extractRawJpeg" is on: it is served as its JPEG. */
    public static boolean needsJpegConversion(Context context, String name) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        cachedFlag = settings.getBoolean("extractRawJpeg", false);
        String ext = FileTypeDetector.getExtensionWithoutDot(name);
        return cachedFlag && ext != null && !ext.isEmpty()
                && RAW_EXTENSIONS.contains('.' + ext.toLowerCase() + '.');
    }

    /** Decodes the photo and writes it as a JPEG into the external cache. */
    public static FileNode toJpegFile(Context context, FileNode file) throws IOException {
        MediaEntry entry = MetaFileTypes.createFile(file, context);
        if (!(entry instanceof BaseExtractor)) {
            throw new IOException("No image: " + file.getPath());
        }
        BaseExtractor extractor = (BaseExtractor) entry;
        extractor.createThumbnail(context);
        ImageInfoWrapper image = extractor.currentResult();
        BitmapRequest request = new BitmapRequest(context, 8192, 8192,
                image.info.getRotation(), extractor.getSourceValue());
        Bitmap bitmap = new BitmapDecoder(image, request).call();
        if (bitmap == null) {
            throw new IOException("Decode failed: " + file.getPath());
        }
        File dir = context.getExternalCacheDir() == null ? context.getCacheDir() : context.getExternalCacheDir();
        // "name^id.JPG": the content provider shows it as "name.JPG".
        File jpeg = new File(dir, FileTypeDetector.getBaseName(file.getName()) + '^' + file.getId() + ".JPG");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return new LocalFileHandle(jpeg);
    }
}
