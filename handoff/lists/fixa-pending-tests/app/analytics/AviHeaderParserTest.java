package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;

import media.metadata.AviMetadata;
import media.metadata.MediaFiles;
import media.metadata.VideoMetadata;

import org.junit.Test;

public class AviHeaderParserTest {
    /** The application's AVI metadata hook (MediaMetaFile.frameSniffer = new AnalyticsTask(23)). */
    @Test
    public void aviStreamsThroughTheChunkWalker() throws Exception {
        AviMetadata avi = new AnalyticsTask(23).parse(MediaFiles.node("a.avi"));
        assertEquals(Integer.valueOf(1000), avi.get(AviMetadata.KEY_DURATION));
        List<?> videos = (List<?>) avi.get(AviMetadata.KEY_VIDEO_TRACKS);
        assertNotNull(videos);
        VideoMetadata video = (VideoMetadata) videos.get(0);
        assertEquals(16, video.get((short) 512));
        assertEquals(8, video.get((short) 513));
        assertEquals("video/mjpeg", video.get((short) 1026));
    }
}
