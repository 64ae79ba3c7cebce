package app.ui;

import java.util.concurrent.Callable;

import app.decoder.DecoderRegistry;
import app.media.image.FixedDecodeParams;
import app.media.metadata.BitmapRequest;
import app.media.metadata.MediaFileEntry;
import image.decode.MemoryCache;
import media.metadata.ImageInfoWrapper;

/**
 * Decodes the cover of the track that started playing, for the media session and notification
 * (PlaybackController.onTaskDone). The result is null when the track has no cover.
 */
public final class CoverLoader implements Callable<Object> {
    /** Largest side of the decoded cover, in pixels. */
    public static final int SIZE = 256;

    public final PlaybackController controller;
    public final MediaFileEntry request;

    public CoverLoader(PlaybackController controller, MediaFileEntry request) {
        this.controller = controller;
        this.request = request;
    }

    @Override
    public Object call() throws Exception {
        // The same decode as a track row's artwork (TaskExecutor.submitRequest).
        final ImageInfoWrapper wrapper = request.currentResult();
        if (wrapper == ImageInfoWrapper.DEFAULT) {
            return null;
        }
        final ImageInfoWrapper cached = new ImageInfoWrapper(wrapper.info, new MemoryCache(request, wrapper.reader));
        final FixedDecodeParams size = new FixedDecodeParams(controller.application, SIZE, SIZE);
        return DecoderRegistry.createDecodeTask(cached,
                new BitmapRequest(size, wrapper.info.getRotation(), null)).call();
    }
}
