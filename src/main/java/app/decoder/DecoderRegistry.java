package app.decoder;

import app.media.image.BitmapDecoder;
import app.media.image.DecodeTask;
import app.media.metadata.BitmapRequest;
import media.metadata.ImageInfoWrapper;
import storage.file.DataSource;

/**
 * Chooses the decoder of an image. rawDecoder is the RAW decoder class set from the "libRaw"
 * setting (null when off): it decodes camera RAW data only (format code 2, a RAW entry's own file,
 * which RawFormats and the callers pick by the setting); other images with a source to decode go
 * to BitmapDecoder.
 */
public final class DecoderRegistry {
    public static volatile Class<? extends DecodeTask> rawDecoder;
    public static volatile boolean alwaysUse;

    private DecoderRegistry() {
    }

    public static void setDecoderClass(Class<? extends DecodeTask> decoderClass) {
        rawDecoder = decoderClass;
    }

    /** The decode task for an image, or null when nothing can decode it. */
    public static DecodeTask createDecodeTask(ImageInfoWrapper image, BitmapRequest request) {
        final Class<? extends DecodeTask> raw = rawDecoder;
        final boolean embedded = image.reader != DataSource.NULL_SOURCE;
        if (raw != null && image.info.getFormatCode() == 2) {
            try {
                return raw.getConstructor(ImageInfoWrapper.class, BitmapRequest.class)
                        .newInstance(image, request);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return embedded ? new BitmapDecoder(image, request) : null;
    }
}
