package media.metadata;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fat.FsFixture;

/**
 * Test host: one sample per format family, made at test time with ffmpeg, exiftool and heif-enc (Debian
 * ffmpeg, libimage-exiftool-perl, libheif-examples), in one temporary folder. Tags: title/artist/album Song/Band/Disc
 * with a format prefix (Flac, M4a, Ogg, Cbr; none for MP3), tracks 3/12 (mp3), 4/9 (m4a), 5 (flac), 2 (ogg),
 * 6 (cbr.mp3: 2 s, no Xing header).
 * The MKV's pixels are 2:1, so ffmpeg writes its display size as the ratio 4x1.
 */
public final class MediaFiles {
    private static File dir;

    private static final String TONE = "sine=f=440:r=8000:d=1";
    private static final String[][] SAMPLES = {
            {"a.mp3", "-f", "lavfi", "-i", TONE, "-c:a", "libmp3lame", "-metadata", "title=Song",
                    "-metadata", "artist=Band", "-metadata", "album=Disc", "-metadata", "track=3/12"},
            {"cbr.mp3", "-f", "lavfi", "-i", "sine=f=440:r=8000:d=2", "-c:a", "libmp3lame", "-write_xing", "0",
                    "-metadata", "title=CbrSong", "-metadata", "artist=CbrBand", "-metadata", "album=CbrDisc",
                    "-metadata", "track=6"},
            {"a.flac", "-f", "lavfi", "-i", TONE, "-metadata", "title=FlacSong",
                    "-metadata", "artist=FlacBand", "-metadata", "album=FlacDisc", "-metadata", "track=5"},
            {"a.m4a", "-f", "lavfi", "-i", TONE, "-c:a", "aac", "-metadata", "title=M4aSong",
                    "-metadata", "artist=M4aBand", "-metadata", "album=M4aDisc", "-metadata", "track=4/9"},
            {"a.ogg", "-f", "lavfi", "-i", TONE, "-c:a", "libvorbis", "-metadata", "title=OggSong",
                    "-metadata", "artist=OggBand", "-metadata", "album=OggDisc", "-metadata", "track=2"},
            {"a.mp4", "-f", "lavfi", "-i", "color=c=red:s=32x16:r=10:d=1", "-f", "lavfi", "-i", TONE,
                    "-c:v", "libx264", "-c:a", "aac",
                    "-metadata", "creation_time=2021-03-04T05:06:07Z"},
            {"a.mkv", "-f", "lavfi", "-i", "color=c=red:s=32x16:r=10:d=1", "-f", "lavfi", "-i", TONE,
                    "-c:v", "mpeg2video", "-aspect", "4", "-c:a", "libmp3lame"},
            {"a.avi", "-f", "lavfi", "-i", "color=c=red:s=16x8:r=10:d=1", "-f", "lavfi", "-i", "sine=r=44100:d=1",
                    "-c:v", "mjpeg", "-c:a", "libmp3lame"},
            {"a.jpg", "-f", "lavfi", "-i", "color=c=0x806040:s=16x12", "-frames:v", "1"},
    };

    /** The sample of that name; all are made on first use, in a folder deleted on exit. */
    public static synchronized File file(String name) throws IOException {
        if (dir == null) {
            File made = Files.createTempDirectory("media").toFile();
            made.deleteOnExit();
            for (String[] sample : SAMPLES) {
                List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-bitexact"));
                command.addAll(Arrays.asList(sample).subList(1, sample.length));
                command.add(new File(made, sample[0]).getPath());
                FsFixture.run(command.toArray(new String[0]));
            }
            FsFixture.run("exiftool", "-q", "-overwrite_original", "-Make=Lorsalor", "-Model=Cam 7",
                    "-DateTimeOriginal=2021:03:04 05:06:07", "-FNumber=2.8", "-ExposureTime=1/125", "-ISO=51200",
                    "-FocalLength=35", "-GPSLatitude=40.5", "-GPSLatitudeRef=N", "-GPSLongitude=3.25",
                    "-GPSLongitudeRef=W", new File(made, "a.jpg").getPath());
            FsFixture.run("heif-enc", new File(made, "a.jpg").getPath(), "-o", new File(made, "a.heic").getPath());
            for (File file : made.listFiles()) {
                file.deleteOnExit();
            }
            dir = made;
        }
        return new File(dir, name);
    }
}
