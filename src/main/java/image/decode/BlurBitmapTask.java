/*
 * Decodes an image with the decoder that DecoderRegistry picks and returns a blurred copy sized
 * from half the requested dimensions. The constructor routes readers that are not byte-backed
 * through a MemoryCache. call then picks the bitmap config and blur backend by SDK level: from 31,
 * hardware bitmaps and RenderEffectBlur; below that, ARGB_8888 and RenderScriptBlur, whose static
 * script objects are made on first use. Finally it sets the blur output size and runs the blur.
 */
package image.decode;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.util.concurrent.Callable;

import app.media.image.DecodeParams;
import app.media.image.DecodeTask;
import app.media.metadata.BaseExtractor;
import app.media.metadata.BitmapRequest;
import app.util.MediaUtils;
import blur.BlurProcessor;
import blur.RenderEffectBlur;
import blur.RenderScriptBlur;
import app.decoder.DecoderRegistry;
import media.metadata.ByteDataSource;
import media.metadata.ImageInfo;
import media.metadata.ImageInfoWrapper;
import media.metadata.ImageSize;
import storage.file.DataSource;

public final class BlurBitmapTask implements DecodeTask  {

    public final ImageInfoWrapper source;
    public final BitmapRequest params;

    /**
     * A ByteDataSource reader is kept as given. Any other reader is wrapped in a MemoryCache built
     * with the extractor, whose getData and putData use the shared CACHE. The request keeps the
     * image rotation.
     */
    public BlurBitmapTask(final ImageInfoWrapper task, final BaseExtractor rules, final DecodeParams req) {

        final ImageInfo info = task.info;
        final DataSource source = task.reader;

        if(source instanceof ByteDataSource){
            this.source = task;
        } else {
            this.source = new ImageInfoWrapper(info, new MemoryCache(rules, source));
        }

        this.params = new BitmapRequest(req, info.getRotation(), null);
    }

    @Override
    public final int getPriority() {

        // The rotation read from the image info in the constructor doubles as the task priority.
        return this.params.rotation;
    }

    @Override
    public final Object call() throws Exception {

        Object result = null;

        final Bitmap.Config config;

        if(Build.VERSION.SDK_INT >= 31){
            config = Bitmap.Config.HARDWARE;
        } else {
            config = Bitmap.Config.ARGB_8888;

        }

        // The config is set on the shared request before the decode task is created from it, so
        // the decoder sees it.
        this.params.config = config;

        final Callable task = DecoderRegistry.createDecodeTask(this.source, this.params);

        if(task != null){

            // A null decoder task or a null bitmap leaves the result null.
            final Bitmap bitmap = (Bitmap) task.call();

            if(bitmap != null){

                final DecodeParams request = this.params.source;
                final Context deviceContext = request.getContext2();
                final BlurProcessor blurProcessor;

                if(Build.VERSION.SDK_INT >= 31) {
                    blurProcessor = new RenderEffectBlur(bitmap);
                } else {
                    // The RenderScript objects are shared and created only once.
                    if (RenderScriptBlur.renderScript == null) {
                        final RenderScript renderScript = RenderScript.create(deviceContext);
                        RenderScriptBlur.blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
                        RenderScriptBlur.renderScript = renderScript;
                    }
                    blurProcessor = new RenderScriptBlur(bitmap);
                }

                final ImageSize idealSize = new ImageSize(request.getWidth2() / 2, request.getHeight2() / 2);
                final ImageSize swapped = MediaUtils.swapSize(idealSize, this.params.rotation);
                // Example: a 4000 by 3000 bitmap for a 1080 by 1920 request gives a 540 by 960
                // ideal size. If the swap keeps 540 as the width, downscale is 4000/540 ≈ 7.41 and
                // the output is 540 by 405, keeping the aspect ratio. A zero width makes the
                // factor infinite and the output 0 by 0.
                final float downscale = (float)bitmap.getWidth() / swapped.width;
                blurProcessor.setOutputSize((int) (bitmap.getWidth() / downscale), (int) (bitmap.getHeight() / downscale));
                result = blurProcessor.call();
            }
        }

        return result;
    }
}
