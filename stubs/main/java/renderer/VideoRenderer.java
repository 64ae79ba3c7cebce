package renderer;

import android.os.Handler;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

/**
 * Stand-in for the app's second video renderer, which the first commit does not hold (only
 * app.thumbnail.RenderersFactory names it). It takes no format, so ExoPlayer's own
 * MediaCodecVideoRenderer renders every video track.
 */
public final class VideoRenderer extends BaseRenderer {

    public VideoRenderer(Handler eventHandler, VideoRendererEventListener listener) {
        super(C.TRACK_TYPE_VIDEO);
    }

    @Override
    public String getName() {
        return "VideoRenderer";
    }

    @Override
    public int supportsFormat(Format format) {
        return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isEnded() {
        return true;
    }
}
