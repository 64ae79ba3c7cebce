package media.metadata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Needs Mp3Scanner, which compiles once AppUtils and LogUtil are in the build. */
public class Mp3ScannerTest {
    @Test
    public void mp3Id3TagsAndDuration() throws Exception {
        AudioTrack track = new AudioTrack();
        Mp3Scanner.scanTags(MediaFiles.node("a.mp3"), track);
        assertEquals("Song", track.get(MediaMetadata2.KEY_TITLE));
        assertEquals("Band", track.get(AudioTrack.KEY_ARTIST));
        assertEquals("Disc", track.get(AudioTrack.KEY_ALBUM));
        assertEquals(Short.valueOf((short) 3), track.get(MimeMetadata.FORMAT_KEY));
        assertEquals(Short.valueOf((short) 12), track.get(AudioTrack.KEY_TOTAL_TRACKS));
        assertEquals(Integer.valueOf(8000), track.get(AudioTrack.KEY_FREQUENCY));
        assertEquals(Integer.valueOf(1152), track.getDuration());
    }
}
