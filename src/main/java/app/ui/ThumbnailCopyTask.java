/*
 * Copies an image to a JPEG target while writing a fresh Exif block. The JPEG bytes come from the
 * source the reader exposes for its exif directory or, when there is none, from decoding the raw
 * image with the registered raw decoder and compressing it at quality 90. The thumbnail is the
 * reader's existing one when it is at most 49152 bytes, otherwise it is re-encoded from the JPEG
 * at falling quality. The PacketWriter's directories receive the thumbnail and Exif values from
 * the metadata, and ExifRewriter writes the result to a file or a write channel. collect and
 * execute2 both call prepare first, which loads metadata and turns a directory target into a child
 * file ending in .JPG.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import app.codec.CodecException;
import app.codec.NestedEncodingException;
import app.decoder.DecoderRegistry;
import app.exif.Directory;
import app.exif.DirectoryTable;
import filecopy.FileOperationBatch;
import filecopy.JobType;
import filecopy.PathOperation;
import filecopy.TransferStats;
import app.imaging.ByteBlock;
import app.jpeg.ExifRewriter;
import app.media.metadata.BitmapRequest;
import app.media.metadata.CommandTarget;
import app.media.metadata.ExifReader;
import app.media.metadata.ImageInfo;
import app.tiff.Rational;
import app.util.MediaUtils;
import media.metadata.AbstractImageInfo;
import media.metadata.ExifTags;
import media.metadata.FileTypeDetector;
import media.metadata.ImageInfoWrapper;
import media.metadata.ImageSize;
import media.metadata.UnsignedRatio;
import storage.file.DataSource;
import storage.file.FileNode;
import storage.file.LocalFileHandle;

public final class ThumbnailCopyTask extends PathOperation {
    public final ExifReader file2;
    public final CommandTarget output;
    public final Context context;
    /**
     * Set by prepare only when the reader was not yet loaded; execute2 reads its fields to fill
     * the Exif tags.
     */
    public ImageInfo metadata;

    /**
     * The source file is taken from the reader and the operation is typed as a copy; the encoder
     * is stored as a CommandTarget and cast back to PacketWriter in execute2.
     */
    public ThumbnailCopyTask(ExifReader extractor, FileNode path, PacketWriter encoder, Context context) {
        super(extractor.file, path, JobType.COPY);
        file2 = extractor;
        output = encoder;
        this.context = context;
    }

    @Override
    public final void execute2(FileOperationBatch job) {
        try {
            prepare();
            byte[] imageBytes = null;
            ExifReader showOptions = file2;
            // NULL_SOURCE from this wrapper means there is no JPEG to copy, which sends the method
            // down the raw decoding branch.
            final ImageInfoWrapper wrapper = showOptions.wrapInfo(showOptions.exifDirectory);
            DataSource source = wrapper.reader;
            if(source == DataSource.NULL_SOURCE) {
                // Without a raw decoder imageBytes stays null and the IOException below is thrown.
                if(DecoderRegistry.rawDecoder != null) {
                    //Some raw images might not have a JPEG
                    AbstractImageInfo originalWrapper = showOptions.rotatedInfo;
                    final DataSource imageSource = showOptions.resolveSource(originalWrapper);
                    final ImageSize outputSize = originalWrapper.byteOrder;
                    // An UNKNOWN size skips decoding and also ends in that IOException; otherwise
                    // the decode is requested at the image's own width, height and rotation, e.g.
                    // 6000x4000 in, 6000x4000 out.
                    if(outputSize != ImageSize.UNKNOWN) {
                        final Callable decode = DecoderRegistry.createDecodeTask(new ImageInfoWrapper(originalWrapper,
                          imageSource), new BitmapRequest(context, outputSize.width, outputSize.height,
                          originalWrapper.getRotation(), null));
                        if(decode != null) {
                            try {
                                Bitmap result = (Bitmap) decode.call();
                                if(result != null) {
                                    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                                    result.compress(Bitmap.CompressFormat.JPEG, 90, compressed);
                                    imageBytes = compressed.toByteArray();
                                }
                            } catch(IOException exception) {
                                throw exception;
                            } catch(Exception exception) {
                                throw new IOException(exception);
                            }
                        }
                    }

                }
                if(imageBytes == null) {
                    throw new IOException("Raw to JPEG not supported for " + showOptions.getFileName());
                }
            } else {
                imageBytes = source.readBytes();
            }
            // If readBytes returns null, nothing is written and the method returns normally.
            if(imageBytes != null) {
                byte[] byteArray2 = null;
                // This second wrapper's reader supplies the thumbnail candidate; its bytes are
                // kept as they are when there are at most 49152 of them.
                ImageInfoWrapper imageInfoWrapper = showOptions.getWrapper();
                source = imageInfoWrapper.reader;
                if(source != DataSource.NULL_SOURCE) {
                    byteArray2 = source.readBytes();
                }
                if(byteArray2 == null || byteArray2.length > 49152) {
                    BitmapFactory.Options streamOptions;
                    ImageSize fullRes = showOptions.getSize();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(12288);
                    //Lower the quality until the thumbnail fits
                    for (int quality = 90; quality >= 10; quality -= 10) {
                        streamOptions = new BitmapFactory.Options();
                        int maxWidth, maxHeight;
                        // Only a strictly wider image gets the 160x120 landscape box; portrait and
                        // square images get 120x160.
                        if (fullRes.width > fullRes.height) {
                            maxWidth = 160;
                            maxHeight = 120;
                        } else {
                            maxWidth = 120;
                            maxHeight = 160;
                        }
                        // With no known size a fixed sample size of 4 is used and the box is not
                        // consulted.
                        if (fullRes == ImageSize.UNKNOWN) {
                            streamOptions.inSampleSize = 4;//Default to a smaller scale
                        } else {
                            streamOptions.inSampleSize = 1;
                            ImageSize rotatedSize = MediaUtils.swapSize(fullRes, 0.0F);
                            float widthFactor = maxWidth / ((float) rotatedSize.width);
                            float heightFactor = maxHeight / ((float) rotatedSize.height);
                            // inSampleSize doubles while scale times sample size is still at most
                            // one half. E.g. for 4000x3000 both factors are 0.04, which becomes
                            // 0.08, 0.16, 0.32 and 0.64, so inSampleSize ends at 16 and the
                            // decoded bitmap is about 250x188.
                            for (float scale = Math.min(widthFactor, heightFactor);
                                 scale <= 0.5F; scale *= 2f) {
                                streamOptions.inSampleSize *= 2;
                            }
                        }
                        Bitmap result = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, streamOptions);
                        final Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                        result.compress(format, quality, byteArrayOutputStream);
                        // The loop stops at the first quality whose output fits in 49152 bytes, or
                        // at quality 10 whatever the size; reset empties the stream before the
                        // next, lower quality is tried.
                        if(byteArrayOutputStream.size() <= 49152 || quality <= 10) {
                            break;
                        }
                        byteArrayOutputStream.reset();
                    }
                    byteArray2 = byteArrayOutputStream.toByteArray();
                    Logger.getLogger("Raw").log(Level.INFO, "Creating Thumbnail");
                }
                target.getPath();
                PacketWriter jpegWriter2 = (PacketWriter) output;
                // Directories 0, -2 and 1 are created when missing; -2 becomes the writer's
                // current directory while the put calls below run, and the thumbnail bytes go into
                // directory 1.
                final DirectoryTable directories = jpegWriter2.directories;
                // The JPEG bytes become the writer's buffer, which ExifRewriter later reads as the
                // image to rewrite.
                jpegWriter2.buffer = imageBytes;
                try {
                    if(directories.get(0) == null) {
                        directories.add(new Directory(0));
                    }
                    Directory exifDirectory = directories.get(-2);
                    if(exifDirectory == null) {
                        exifDirectory = new Directory(-2);
                        directories.add(exifDirectory);
                    }
                    jpegWriter2.currentDirectory = exifDirectory;
                    Directory thumbnailDirectory = directories.get(1);
                    if(thumbnailDirectory == null) {
                        thumbnailDirectory = new Directory(1);
                        directories.add(thumbnailDirectory);
                    }
                    thumbnailDirectory.data = new ByteBlock(byteArray2, 0, byteArray2.length);
                } catch(NestedEncodingException exception) {
                    throw new IOException(exception);
                }
                final ImageInfo imageInfo = metadata;
                final ImageSize imageSize = showOptions.getSize();
                // Rational tags are written only when the value is non-null, with numerator and
                // denominator narrowed to int; the short, string and byte tags below are put
                // whatever their value.
                UnsignedRatio ratio = imageInfo.exposureTime;
                if(ratio != null) {
                    jpegWriter2.putRational(ExifTags.EXPOSURE_TIME,
                      new Rational((int) ratio.getNumerator(), (int) ratio.getDenominator()));
                }
                ratio = imageInfo.fNumber;
                if(ratio != null) {
                    jpegWriter2.putRational(ExifTags.F_NUMBER,
                      new Rational((int) ratio.getNumerator(), (int) ratio.getDenominator()));
                }
                jpegWriter2.putShort(ExifTags.EXPOSURE_PROGRAM, imageInfo.exposureProgram);
                jpegWriter2.putShort(ExifTags.ISO, imageInfo.iso);
                jpegWriter2.putString(ExifTags.DATE_TIME_ORIGINAL, imageInfo.dateTimeOriginal);
                jpegWriter2.putShort(ExifTags.METERING_MODE, imageInfo.meteringMode);
                ratio = imageInfo.focalLength;
                if(ratio != null) {
                    jpegWriter2.putRational(ExifTags.FOCAL_LENGTH,
                      new Rational((int) ratio.getNumerator(), (int) ratio.getDenominator()));
                }
                jpegWriter2.putString(ExifTags.MAKE, imageInfo.make);
                jpegWriter2.putString(ExifTags.MODEL, imageInfo.model);
                jpegWriter2.putShort(ExifTags.ORIENTATION, imageInfo.orientation);
                jpegWriter2.putShort(ExifTags.WHITE_BALANCE, imageInfo.whiteBalance);
                jpegWriter2.putShort(ExifTags.FLASH, imageInfo.flash);
                ratio = imageInfo.gpsAltitude;
                if(ratio != null) {
                    jpegWriter2.putRational(ExifTags.GPS_ALTITUDE,
                      new Rational((int) ratio.getNumerator(), (int) ratio.getDenominator()));
                }
                jpegWriter2.putBytes(ExifTags.GPS_ALTITUDE_REF, imageInfo.gpsAltitudeRef);
                jpegWriter2.putString(ExifTags.GPS_DATE_STAMP, imageInfo.gpsDateStamp);
                jpegWriter2.putRationals(ExifTags.GPS_LATITUDE, imageInfo.gpsLatitude);
                jpegWriter2.putString(ExifTags.GPS_LATITUDE_REF, imageInfo.gpsLatitudeRef);
                jpegWriter2.putRationals(ExifTags.GPS_LONGITUDE, imageInfo.gpsLongitude);
                jpegWriter2.putString(ExifTags.GPS_LONGITUDE_REF, imageInfo.gpsLongitudeRef);
                jpegWriter2.putBytes(ExifTags.GPS_PROCESSING_METHOD, imageInfo.gpsProcessingMethod);
                jpegWriter2.putRationals(ExifTags.GPS_TIME_STAMP, imageInfo.gpsTimeStamp);
                jpegWriter2.putShort(ExifTags.IMAGE_WIDTH, (short) imageSize.width);
                jpegWriter2.putShort(ExifTags.IMAGE_HEIGHT, (short) imageSize.height);
                jpegWriter2.putShort(ExifTags.COLOR_SPACE, (short) imageInfo.colorSpace);
                OutputStream tiffOutputStream;
                final FileNode target2 = target;
                if(target2 instanceof LocalFileHandle) {
                    tiffOutputStream = new FileOutputStream(((LocalFileHandle)target2).file);
                } else {
                    tiffOutputStream = Channels.newOutputStream(target2.openWriteChannel());
                }
                // Either stream is wrapped with a 128 KiB buffer before ExifRewriter writes the
                // image and its new Exif to it.
                tiffOutputStream = new BufferedOutputStream(tiffOutputStream, 131072);//For efficiency
                try {
                    new ExifRewriter(1).updateExif(jpegWriter2.buffer, tiffOutputStream, jpegWriter2.directories);
                } catch(CodecException exception) {
                    IOException exception2 = new IOException(exception);
                    throw exception2;
                }
            }
        } catch(Throwable throwable) {
            // Every throwable from the steps above, including the IOExceptions built here, leaves
            // unchanged through rethrow.
            throw rethrow(throwable);
        }
    }

    @Override
    public final void collect(TransferStats stats) throws IOException {
        prepare();
        int transferSize;
        // The size estimate is the getWrapper reader's size plus the source length plus 1024,
        // negated before it is added; e.g. 20000 and 5000000 bytes give -5021024.
        stats.fileCount++;
        final ExifReader extractor = file2;
        transferSize = (int) extractor.getWrapper().reader.getSize();
        transferSize += (int) extractor.file.getLength();
        transferSize += 1024;
        transferSize = -transferSize;
        stats.bytesTotal += transferSize;
        final FileNode output2 = target;
        // countRoot is called only when the target, possibly renamed by prepare, already exists,
        // and it receives the same negative size and the source's timestamp.
        if(output2 != null && output2.exists()) {
            final String timestamp = extractor.getTimestamp();
            stats.countRoot(output2, transferSize, timestamp);
        }
    }

    /**
     * Must run before the target is used: it loads metadata if the reader is not loaded yet and,
     * for a directory target, switches to a child named from the source without its extension plus
     * .JPG, e.g. IMG_0001.CR2 becomes IMG_0001.JPG.
     */
    public final void prepare() throws IOException {
        ExifReader file = file2;
        if(!file.isLoaded()) {
            metadata = file.loadInfo(context, true);
        }
        if(target.isDirectory()) {
            final String fileName = FileTypeDetector.stripExtension(sourceFile.getName()) + ".JPG";
            target = target.getChild(fileName);
        }
    }

    //Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
