/*
 * Gives ExoPlayer a fixed renderer list for thumbnail capture: a MediaCodec video renderer
 * followed by the VideoRenderer from the renderer package. No audio, text or metadata renderers
 * are built, so those listener arguments go unused.
 */
package app.thumbnail;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import renderer.VideoRenderer;

/**
 * Builds only two video renderers, MediaCodecVideoRenderer and VideoRenderer.
 */
public final class RenderersFactory implements com.google.android.exoplayer2.RenderersFactory {

    public final Context context;

    public RenderersFactory(Context context) {
        this.context = context;
    }

    @Override
    public final Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoRendererEventListener,
                               AudioRendererEventListener audioRendererEventListener,
                               TextOutput textRendererOutput,
                               MetadataOutput metadataRendererOutput) {
        // For a video track, ExoPlayer picks the first renderer in this order that supports the
        // format, so MediaCodec decoding is tried before VideoRenderer. The MediaCodec renderer
        // may join for up to 5000 ms and reports dropped frames every 50.
        return new Renderer[]{
                new MediaCodecVideoRenderer(context, MediaCodecSelector.DEFAULT, 5000, eventHandler,
                videoRendererEventListener, 50),
                new VideoRenderer(eventHandler, videoRendererEventListener)
        };
    }
}
