/*
 * Builds the info panel for one selection and posts it to a SelectionViewModel. run chooses a
 * branch by mode and casts target to match: 0 for a file system, 1 for a single entry, 2 for a
 * collection of entries, anything else for a media file with extractable metadata. Each branch
 * first posts a grey placeholder thumbnail, then writes text lines into the builder inherited from
 * InfoBuilderBase and flushes each group with addIcon, so a group of lines becomes one item with
 * its icon. resolveAddress turns a stored address or geocoded coordinates into location lines for
 * the media branch.
 */
package app.batch;

import app.log.LogUtil;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicHistogram;
import android.view.WindowManager;

import com.google.android.gms.internal.measurement.o3_2;
import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.importer.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import app.media.metadata.AddressProvider;
import app.media.metadata.BaseExtractor;
import app.media.metadata.BitmapRequest;
import app.media.metadata.ExifReader;
import app.media.metadata.ImageInfo;
import app.media.metadata.MediaEntry;
import app.media.metadata.MediaFileEntry;
import app.media.metadata.MediaMetaFile;
import app.media.metadata.MetaFileTypes;
import app.media.metadata.MetadataReader;
import app.media.metadata.RawReaderFactory;
import app.ui.HistogramDrawable;
import app.ui.IconCache;
import app.ui.InfoItem;
import app.util2.AppUtils;
import app.decoder.DecoderRegistry;
import raw.RawFormats;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import media.metadata.AudioTrack;
import media.metadata.ByteDataSource;
import media.metadata.FileTypeDetector;
import media.metadata.ImageInfoWrapper;
import media.metadata.ImageSize;
import storage.file.DataSource;
import storage.file.FileLookup;
import storage.file.FileNode;

public final class FileInfoLoader extends InfoBuilderBase {
    /**
     * Chooses the branch in run, and so also decides which type target is cast to; the two must
     * match.
     */
    public final int mode;
    public final SelectionViewModel context;
    /**
     * Cast in run to IFileSystem, MediaEntry, a Collection of MediaEntry or BaseExtractor
     * depending on mode; a mismatch throws ClassCastException.
     */
    public final Object target;

    public FileInfoLoader(SelectionViewModel context, Object target, int mode) {
        super(context);
        this.mode = mode;
        this.context = context;
        this.target = target;
    }

    /**
     * Uses an address already stored on the provider if there is one; otherwise it geocodes the
     * provider's coordinates, stores the first match back on the provider so a later call skips
     * the lookup, and writes up to two lines under a location icon.
     */
    public final void resolveAddress(AddressProvider provider) {
        Address addr = provider.getAddress();
        if (addr == null) {
            double[] coords = provider.getCoordinates();
            if (coords != null) {
                // Geocoder rejects out-of-range latitude or longitude with
                // IllegalArgumentException, which is caught below, so such coordinates add no
                // lines at all.
                try {
                    List<Address> found;
                    try {
                        Geocoder code = new Geocoder(context.getApplication());
                        found = code.getFromLocation(coords[0], coords[1], 1);
                    } catch (IOException ex) {
                        // A geocoder I/O failure is treated like no match, so the raw coordinates
                        // are shown instead.
                        found = Collections.emptyList();
                    }
                    // The geocoder may return null when nothing is found.
                    if (found == null || found.isEmpty()) {
                        // Example: coordinates 48.85 and 2.35 show as the single line "48.85,
                        // 2.35".
                        addLine(coords[0] + ", " + coords[1]);
                        addIcon(R.drawable.ic_location_on_white_24dp);
                    } else {
                        addr = found.get(0);
                        provider.setAddress(addr);
                    }
                } catch (IllegalArgumentException t) {
                    java.util.logging.Level logLevel = LogUtil.level;
                }
            }
        }

        if (addr != null) {
            ArrayList<String> list = new ArrayList<>();
            String feature = addr.getFeatureName();
            String what = addr.getAddressLine(0);
            // First line: the full address line when the feature name is absent or is its prefix,
            // otherwise the feature name alone; nothing is written when the address line is null.
            if (feature == null) {
                if (what != null) {
                    list.add(what);
                }
            } else {
                if (what != null) {
                    if (what.startsWith(feature)) {
                        list.add(what);
                    } else {
                        list.add(feature);
                    }
                }
            }
            // Second line joins locality and admin area, falling back to the country code; for
            // example locality Lyon with no admin area and country FR gives "Lyon, FR".
            String where = addr.getLocality();
            String state = addr.getAdminArea();
            StringBuilder buf = new StringBuilder();
            if (where != null) {
                buf.append(where).append(", ");
            }
            if (state == null) {
                String iso = addr.getCountryCode();
                if (iso != null) {
                    buf.append(iso);
                }
            } else {
                buf.append(state);
            }
            if (buf.length() > 0) {
                list.add(buf.toString());
            }
            // The icon is added only when some line was produced, so an address with no usable
            // fields shows nothing.
            if (!list.isEmpty()) {
                for (String s : list) {
                    addLine(s);
                }
                addIcon(R.drawable.ic_location_on_white_24dp);
            }
        }
    }

    @Override
    public final void run() {
        // Every branch ends with context.onFinished(), including after a logError report.
        switch (mode) {
            // File system: a disc placeholder, then total space, free space and creation time of
            // the root; a runtime failure there is logged and the id and type lines still follow.
            case 0: {
                IFileSystem fs = (IFileSystem) target;
                String name = fs.getName();
                VectorDrawableCompat d = VectorDrawableCompat.create(owner.getResources(), R.drawable.ic_disc_white_24dp, null);
                addThumbnail(d, name);
                try {
                    FileNode root = ((IFileSystem) target).getRoot();
                    addLabeled(R.string.size, AppUtils.formatFileSize(root.getTotalSpace()));
                    addLabeled(R.string.free, AppUtils.formatFileSize(root.getFreeSpace()));

                    addLabeled(R.string.created, dateFormat.format(new Date(root.getCreationTime())));
                } catch (RuntimeException ex) {
                    context.logError("Failed", ex);
                }
                // The id line is the size value written in hexadecimal, so 255 shows as "ff"; the
                // type line is the ordinal of the volume value.
                addLabeled(R.string.id, Long.toHexString(fs.getSize()));
                addLabeled(R.string.type, fs.getVolume().ordinal());

                addIcon(R.drawable.ic_disc_white_24dp);
                context.onFinished();
                break;
            }
            // Single entry: an icon chosen by file type, the path under a folder icon, the dates,
            // and for anything that is not a directory its length.
            case 1: {
                MediaEntry file = (MediaEntry) target;
                VectorDrawableCompat drawable = IconCache.createIconDrawable(file.getType(), context.getResources());

                final String title = file.getName();
                addThumbnail(drawable, title);
                FileNode node = file.file;
                addLine(node.getPath());
                addIcon(R.drawable.ic_folder_white_24dp);

                addDates(file);
                if (!node.isDirectory()) {
                    addLabeled(R.string.size, node.getLength());
                    // The size line is flushed straight into an item with the file-type drawable
                    // instead of going through addIcon, and the builder is cleared so the text
                    // does not carry into a later item.
                    context.add(new InfoItem(1, builder.toString(), drawable, 0.0F));
                    builder.setLength(0);
                }
                context.onFinished();
                break;
            }
            // Collection: a titled placeholder and dates only when exactly one entry is selected;
            // any other count gets an untitled placeholder.
            case 2: {
                final Collection<MediaEntry> src = (Collection<MediaEntry>) target;
                if (src.size() == 1) {
                    final MediaEntry folder = src.isEmpty() ? null : src.iterator().next();
                    String title = folder.getName();
                    VectorDrawableCompat d = VectorDrawableCompat.create(owner.getResources(), R.drawable.ic_folder_white_24dp, null);
                    addThumbnail(d, title);

                    addDates(folder);
                } else {
                    VectorDrawableCompat d = VectorDrawableCompat.create(owner.getResources(), R.drawable.ic_folder_white_24dp, null);
                    addThumbnail(d, null);
                }

                final ArrayList<FileNode> files = new ArrayList<>();
                final HashSet<FileNode> dirs = new HashSet<>();
                // Directories are expanded with listTree so nested folders and files are counted
                // too; an I/O failure is logged and counting goes on with whatever was collected
                // before it.
                try {
                    for (MediaEntry entry : src) {
                        FileNode file = entry.file;
                        if (file.isDirectory()) {
                            for (FileNode node : FileLookup.listTree(file)) {
                                if (node.isDirectory()) {
                                    dirs.add(node);
                                    files.add(node); // counted as a folder below
                                } else {
                                    files.add(node);
                                }
                            }
                        } else {
                            files.add(file);
                        }
                    }
                } catch (IOException ex) {
                    context.logError("Dir Failed", ex);
                }

                // size sums the lengths of non-directories only; categories holds one counter per
                // type slot.
                long size = 0L;
                // Index 5 counts folders.
                final int[] categories = new int[8];
                for (FileNode child : files) {
                    if (child.isDirectory()) {
                        ++categories[5];
                        continue;
                    }
                    size += child.getLength();
                    String ext = FileTypeDetector.getExtensionWithoutDot(child.getName());
                    byte typeIndex = MetaFileTypes.typeForExtension(ext);
                    int i;
                    // Maps the type flag to a slot: 1 to 1, 2 to 2, 4 to 3, 8 to 4; 16 and any
                    // other value go to slot 0, which is not listed below.
                    switch (typeIndex) {
                        case 1:
                            i = 1;
                            break;
                        case 2:
                            i = 2;
                            break;
                        case 4:
                            i = 3;
                            break;
                        case 8:
                            i = 4;
                            break;
                        case 16:
                            i = 0;
                            break;
                        default:
                            i = 0;
                    }
                    ++categories[i];
                }
                int dirCount = categories[5];
                if (files.isEmpty() || (dirCount != files.size())) {
                    addLabeled(R.string.files, files.size() - dirCount);
                }
                if (dirCount > 0) {
                    addLabeled(R.string.folders, dirCount);
                }
                addLabeled(R.string.size, AppUtils.formatFileSize(size));
                boolean extra = false;
                if (!files.isEmpty()) {
                    // Slots 1 to 4 (photos, videos, audio, documents) are listed, each labelled
                    // by TYPE_LABELS at the index before.
                    for (int i = 0; i < 4; ++i) {
                        if (categories[i + 1] > 0) {
                            if (!extra) {
                                extra = true;
                                // This newline plus the separator addLine adds leaves a blank line
                                // between the totals and the per-type counts.
                                builder.append('\n');
                            }
                            addLabeled(SelectionViewModel.TYPE_LABELS[i], categories[i + 1]);
                        }
                    }
                }

                addIcon(R.drawable.ic_folder_open_white_24dp);
                context.onFinished();
                break;
            }
            // Media file: thumbnail, path and dates, then a decoded preview; metadata readers then
            // get camera details and a histogram, other media and audio entries get their own
            // detail lines.
            default: {
                Application a = context.getApplication();
                final BaseExtractor wrapper = (BaseExtractor) target;
                VectorDrawableCompat drawable = IconCache.createIconDrawable(wrapper.getType(), context.getResources());
                addThumbnail(drawable, wrapper.getName());
                addLine(wrapper.file.getPath());
                addIcon(R.drawable.ic_folder_white_24dp);
                addDates(wrapper);

                final InfoHeaderParams params;
                Bitmap bk = null;
                // The real display size in pixels goes into InfoHeaderParams, which is passed to
                // the bitmap request below.
                Point realSize = new Point();
                final WindowManager wm = (WindowManager) a.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getRealSize(realSize);
                params = new InfoHeaderParams(this, realSize);

                ImageInfoWrapper imageWrapper = wrapper.getResult();
                // Only MetadataReader entries get the cached-bytes and raw handling, the camera
                // lines and the histogram.
                boolean hasInfo = wrapper instanceof MetadataReader;
                String exifInfo = null;
                if (hasInfo) {
                    // Cached ByteArrayData replaces the data source with those bytes; otherwise
                    // raw files read from the source found for their rotated info, and when none
                    // is found imageWrapper becomes null.
                    Reloadable result = ResultCache.findCached(wrapper);
                    if (result instanceof ByteArrayData) {
                        ByteDataSource src = new ByteDataSource(((ByteArrayData) result).data);
                        imageWrapper = new ImageInfoWrapper(imageWrapper.info, src);
                    } else if (RawFormats.isRaw(wrapper)) {
                        final ExifReader reader = (ExifReader) wrapper;
                        RawReaderFactory info = reader.rotatedInfo;
                        DataSource src = reader.findSource(info);
                        if (src == null) {
                            imageWrapper = null;
                        } else {
                            imageWrapper = new ImageInfoWrapper(info, src);
                        }
                    }
                }
                // Any failure here, including a null imageWrapper, goes to logError and leaves bk
                // null. The metadata lines below still run.
                try {
                    BitmapRequest request = new BitmapRequest(params, imageWrapper.info.getRotation(), null);
                    request.config = Bitmap.Config.ARGB_8888;

                    Callable<Bitmap> load = DecoderRegistry.createDecodeTask(imageWrapper, request);
                    // A null task leaves bk null, so no preview is shown and no histogram is
                    // built.
                    if (load == null) {
                        bk = null;
                    } else {
                        // I/O failures are rethrown to the outer catch and logged; any other
                        // failure while decoding just leaves bk null without a log entry.
                        try {
                            bk = load.call();
                        } catch (IOException ex) {
                            throw ex;
                        } catch (Throwable ignore) {
                            bk = null;
                        }
                    }
                    if (bk != null) {
                        // Replaces the grey placeholder posted earlier, carrying the image's
                        // rotation along.
                        addBitmapThumbnail(bk, imageWrapper.info.getRotation(),
                                ((BaseExtractor) target).getName());
                    }
                } catch (Throwable ex) {
                    context.logError("Create image failed.", ex);
                    bk = null;
                }

                if (hasInfo) {
                    // The camera lines form one group under the camera icon; addLine and
                    // addLabeled skip null values, so absent fields leave no line.
                    final ImageSize size = wrapper.getSize();
                    ImageInfo info = ((MetadataReader) wrapper).loadInfo(context.getApplication(), true);
                    if (info != null) {
                        addLine(info.make);
                        addLine(info.model);
                        addLine(ImageInfo.formatMegaPixels(size, a));
                        String focal = null;
                        if (info.exposureProgram != null) {
                            Resources res = a.getResources();
                            String[] program = res.getStringArray(R.array.exposureProgramArray);
                            // The program code indexes the exposureProgramArray resource; a code
                            // outside the array or an empty entry produces no line.
                            int index = info.exposureProgram;
                            if (index < program.length && index >= 0) {
                                focal = program[index];
                                if (focal != null && focal.isEmpty()) {
                                    focal = null;
                                }
                            }
                        }
                        addLine(focal);
                        focal = null;
                        // Example: an exposure of 10/2500 gives 2500 / 10 = 250, shown as "1/250";
                        // the integer division drops any remainder, and a zero numerator leaves
                        // the line out.
                        if ((info.exposureTime != null) && (info.exposureTime.getNumerator() != 0)) {
                            // Always use 1 in the numerator for exposure
                            focal = "1/" + (info.exposureTime.getDenominator()
                                    / info.exposureTime.getNumerator());
                        }
                        addLabeled(R.string.exposureLabel, focal);
                        Byte rating = null;
                        // A rating of 0 counts as unrated and is left out.
                        if (info.rating != 0) {
                            rating = Byte.valueOf(info.rating);
                        }
                        addLabeled(R.string.ratingLabel, rating);
                        focal = null;
                        // Example: 28/10 passes the check as 2 and is formatted from 2.8; values
                        // under 1 truncate to 0 and leave no f-stop line.
                        if ((info.fNumber != null) && (((int) info.fNumber.longValue()) > 0)) {
                            focal = "f/" + ImageInfo.sizeFormat.format(info.fNumber.floatValue());
                        }
                        addLabeled(R.string.fstopLabel, focal);

                        // EXIF SHORTs are unsigned: ISO 51200 is stored as the short -14336
                        addLabeled(R.string.isoLabel, info.iso == null ? null : info.iso & 0xFFFF);

                        // Any non-zero flash value is shown as yes, zero as no, and a missing
                        // value adds no line.
                        Boolean flash = info.flash == null ? null :
                                (info.flash != 0);
                        if (flash != null) {
                            addLabeled(R.string.flashLabel, a.getString(
                                    flash ? R.string.yes : R.string.no));
                        }

                        Integer fLength = null;
                        // The focal length is cut to whole millimetres; a result of zero, which
                        // includes lengths under 1, is left out.
                        if ((info.focalLength != null) && (((int) info.focalLength.longValue()) != 0)) {
                            fLength = (int) info.focalLength.longValue();
                        }
                        if (fLength != null) {
                            addLine(fLength + " " + a.getString(R.string.millimeterAbrv));
                        }
                        addIcon(R.drawable.ic_camera_alt_white_24dp);
                        // info is passed as the AddressProvider, so location lines from the
                        // image's own coordinates follow the camera group.
                        resolveAddress(info);
                    }
                    // The histogram is built only when a preview bitmap was decoded.
                    if (bk != null) {
                        HistogramDrawable gistogram = new HistogramDrawable(context.getApplication());
                        RenderScript rs = RenderScript.create(gistogram.context);
                        // Holds 256 bins of four ints, one per RGBA channel, so bin i occupies
                        // indices 4i to 4i+3 of unpacked.
                        Allocation histogram = Allocation.createSized(rs,
                                Element.I32_4(rs), 256);
                        Allocation all = Allocation.createFromBitmap(rs, bk);
                        ScriptIntrinsicHistogram instance = ScriptIntrinsicHistogram.create(rs,
                                all.getElement());
                        instance.setOutput(histogram);
                        instance.forEach(all);
                        int[] unpacked = new int[256 * 4];
                        histogram.copyTo(unpacked);
                        // The RenderScript objects are destroyed once the counts are copied out.
                        instance.destroy();
                        all.destroy();
                        histogram.destroy();
                        rs.destroy();
                        // Where RenderScript can't run (removed or emulated) it counts nothing: count here.
                        if (java.util.Arrays.stream(unpacked).sum() == 0) {
                            int[] pixels = new int[bk.getWidth() * bk.getHeight()];
                            bk.getPixels(pixels, 0, bk.getWidth(), 0, 0, bk.getWidth(), bk.getHeight());
                            for (int p : pixels) {
                                for (int c = 0; c < 4; c++) {
                                    // Shifts of 16, 8, 0 and 24 pick the channels out of the ARGB
                                    // pixel; for c = 3, (16 - 24) & 31 is 24. Example: pixel
                                    // 0xFF102030 adds one to red bin 0x10, green 0x20, blue 0x30
                                    // and alpha 0xFF.
                                    unpacked[((p >>> ((16 - 8 * c) & 31)) & 255) * 4 + c]++; // R, G, B, A
                                }
                            }
                        }
                        // Three paths, one each for red, green and blue, all starting at the
                        // origin.
                        gistogram.sourcePaths = new Path[3];
                        for (int tid = 0; tid < gistogram.sourcePaths.length; tid++) {
                            gistogram.sourcePaths[tid] = new Path();
                            gistogram.sourcePaths[tid].moveTo(0.0F, 0.0F);
                        }
                        int loc = 0;
                        int max = 0;
                        // Reads three channels per bin, and the ++loc after the inner loop skips
                        // alpha; for i = 1, indices 4, 5 and 6 are drawn and 7 is skipped.
                        for (int i = 0; i < 256; ++i) {
                            for (int tid = 0; tid < gistogram.sourcePaths.length; tid++) {
                                int value = unpacked[loc++];
                                if (i == 0 || i == 255) {
                                    // The end bars are left out of the maximum.
                                } else {
                                    if (value > max) {
                                        max = value;
                                    }
                                }
                                // x is the bin index and y the raw count, so the path heights are
                                // not scaled here.
                                gistogram.sourcePaths[tid].lineTo(i, value);
                            }
                            ++loc;
                        }
                        gistogram.maxCount = max;
                        gistogram.scaledPaths = new Path[gistogram.sourcePaths.length];
                        // Each outline goes back to the baseline at x = 256 and is closed, and
                        // scaledPaths starts as copies of the closed source paths.
                        for (int tid = 0; tid < gistogram.sourcePaths.length; tid++) {
                            float last = 256.0F;
                            gistogram.sourcePaths[tid].lineTo(last, 0.0F);
                            gistogram.sourcePaths[tid].close();
                            gistogram.scaledPaths[tid] = new Path(gistogram.sourcePaths[tid]);
                        }
                        gistogram.dirty = true;
                        // The histogram is posted as item kind 2 with no text.
                        context.add(new InfoItem(2, null, gistogram, 0.0F));
                    }
                } else {
                    // MediaMetaFile: megapixels, duration when it is not negative, the mime type
                    // unless it is "unkn", and each tag, under a movie icon only if some line was
                    // written, then location lines from its own coordinates.
                    if (wrapper instanceof MediaMetaFile) {
                        final MediaMetaFile wrapper1 = (MediaMetaFile) wrapper;
                        exifInfo = ImageInfo.formatMegaPixels(wrapper1.getSize(), a);
                        if (exifInfo != null) {
                            addLine(exifInfo);
                        }
                        int length = wrapper1.duration;
                        if (length >= 0) {
                            addLine(o3_2.s(length));
                        }
                        String type1 = wrapper1.mimeType;
                        if (!"unkn".equals(type1)) {
                            addLine(type1);
                        }
                        final String[] t = wrapper1.tags;
                        for (String tag : t) {
                            addLine(tag);
                        }
                        if (builder.length() > 0) {
                            addIcon(R.drawable.ic_local_movies_white_24dp);
                        }
                        resolveAddress(wrapper1);
                    } else if (wrapper instanceof MediaFileEntry) {
                        // Audio entry: title, subtype, major type, sample frequency from its
                        // metadata map and count, under an audio icon if any line was written; no
                        // location lookup is made.
                        final MediaFileEntry wrapper1 = (MediaFileEntry) wrapper;
                        addLine(wrapper1.getTitle());
                        addLine(wrapper1.getSubtype());
                        addLine(wrapper1.getMajorType());
                        final Integer freq = (Integer) wrapper1.metadata.get(AudioTrack.KEY_FREQUENCY);
                        if (freq != null) {
                            addLine(context.getResources().getString(R.string.hz, freq));
                        }

                        if (wrapper1.getCount() >= 0) {
                            addLine(o3_2.s(wrapper1.getCount()));
                        }
                        if (builder.length() > 0) {
                            addIcon(R.drawable.ic_audiotrack_white_24dp);
                        }
                    }
                }
                context.onFinished();
            }
        }
    }
}
