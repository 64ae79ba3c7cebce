package app.media.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lorsalor.iso.FileChannelReader;

import java.nio.channels.FileChannel;

import media.metadata.AudioTrack;
import media.metadata.MediaFiles;
import media.metadata.MediaMetadata2;

import org.junit.Test;

public class ContainerMetadataTest {
    @Test
    public void m4aTagsTrackAndDuration() throws Exception {
        AudioTrack track = new AudioTrack();
        try (FileChannelReader reader = new FileChannelReader(MediaFiles.node("a.m4a").openChannel2())) {
            Mp4BoxTable.BOX_TREE.parse(reader, new MetadataVisitor(track));
        }
        assertEquals("M4aSong", track.get(MediaMetadata2.KEY_TITLE));
        assertEquals("M4aBand", track.get(AudioTrack.KEY_ARTIST));
        assertEquals("M4aDisc", track.get(AudioTrack.KEY_ALBUM));
        assertEquals(Short.valueOf((short) 4), track.get(AudioTrack.FORMAT_KEY));
        assertEquals(Short.valueOf((short) 9), track.get(AudioTrack.KEY_TOTAL_TRACKS));
        assertEquals(Integer.valueOf(8000), track.get(AudioTrack.KEY_FREQUENCY));
        assertEquals("audio/mp4a-latm", track.get((short) 1026));
        // the last time box (mdhd) wins: 1 s of audio plus the AAC encoder delay
        assertEquals(Integer.valueOf(1128), track.getDuration());
    }

    @Test
    public void mp4SizeDurationAndCodecs() throws Exception {
        MediaMetaFile video = new MediaMetaFile(MediaFiles.node("a.mp4"));
        try (FileChannelReader reader = new FileChannelReader(video.file.openChannel2())) {
            Mp4BoxTable.BOX_TREE.parse(reader, new IsoMetaListener(video));
        }
        assertEquals(32, video.getSize().width);
        assertEquals(16, video.getSize().height);
        // the media header of the last track (the audio, with its encoder delay)
        assertEquals(1128, video.duration);
        assertArrayEquals(new String[]{"audio/mp4a-latm"}, video.tags);
    }

    @Test
    public void mkvDurationAndTracks() throws Exception {
        MediaMetaFile video = new MediaMetaFile(MediaFiles.node("a.mkv"));
        try (FileChannel channel = video.file.openChannel2()) {
            video.parseMatroska(channel, false);
        }
        assertEquals(1030, video.duration);
        assertEquals("video/mpeg2", video.mimeType);
        assertArrayEquals(new String[]{"audio/mpeg"}, video.tags);
    }
}
