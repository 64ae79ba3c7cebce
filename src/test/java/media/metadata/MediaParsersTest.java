package media.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.android.gms.internal.measurement.o3_2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MediaParsersTest {
    @Test
    public void jpegExifTagsAndGps() throws Exception {
        ImageMetadataReader reader = new ImageMetadataReader();
        reader.open(MediaFiles.node("a.jpg"));
        ArrayList<?> dirs = reader.readJpegMetadata();
        app.media.metadata.ImageInfo info = new app.media.metadata.ImageInfo();
        info.readFrom((ImageFileDirectory) dirs.get(0));
        assertEquals("Lorsalor", info.make);
        assertEquals("Cam 7", info.model);
        assertEquals("2021:03:04 05:06:07", info.dateTimeOriginal);
        assertEquals(2.8, info.fNumber.doubleValue(), 1e-9);
        assertEquals(125, info.exposureTime.getDenominator() / info.exposureTime.getNumerator());
        assertEquals(Short.valueOf((short) 200), info.iso);
        assertEquals(40.5, info.getCoordinates()[0], 1e-6);
        assertEquals(-3.25, info.getCoordinates()[1], 1e-6);
    }

    @Test
    public void flacStreamInfoAndComments() throws Exception {
        AudioTrack track = new AudioTrack();
        o3_2.D(MediaFiles.node("a.flac"), track);
        assertEquals("FlacSong", track.get(MediaMetadata2.KEY_TITLE));
        assertEquals("FlacBand", track.get(AudioTrack.KEY_ARTIST));
        assertEquals("FlacDisc", track.get(AudioTrack.KEY_ALBUM));
        assertEquals(Short.valueOf((short) 5), track.get(MimeMetadata.FORMAT_KEY));
        assertEquals(Integer.valueOf(8000), track.get(AudioTrack.KEY_FREQUENCY));
        assertEquals(Integer.valueOf(100), track.getDuration());
    }

    @Test
    public void aviSizeDurationAndStreamsPastJunk() throws Exception {
        AviMetadata avi = new AviParser().parse(MediaFiles.node("a.avi"));
        assertEquals(16, avi.get((short) 512));
        assertEquals(8, avi.get((short) 513));
        assertEquals(Integer.valueOf(1000), avi.getDuration());
        List<?> videos = (List<?>) avi.get(AviMetadata.KEY_VIDEO_TRACKS);
        assertNotNull(videos);
        assertEquals("MJPG", ((VideoMetadata) videos.get(0)).get((short) 1025));
    }
}
