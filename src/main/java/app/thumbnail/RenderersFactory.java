package app.thumbnail;

import android.content.Context;
import android.os.Handler;

import b1.c0_2;
import b1.h1_2;

import renderer.VideoRenderer;

/**
 * Builds only two video renderers, l1.g_2 and VideoRenderer.
 */
public final class RenderersFactory implements h1_2 {

    public final Context context;

    public RenderersFactory(Context context) {
        this.context = context;
    }

    @Override
    public final b1.f_2[] a(Handler eventHandler, c0_2 videoRendererEventListener,
                               c0_2 audioRendererEventListener,
                               c0_2 textRendererOutput,
                               c0_2 metadataRendererOutput) {
        // The audio, text and metadata listeners are not passed to either renderer.
        return new b1.f_2[]{
                new l1.g_2(context, f1.k_2.q, eventHandler,
                videoRendererEventListener),
                new VideoRenderer(eventHandler, videoRendererEventListener)
        };
    }
}
