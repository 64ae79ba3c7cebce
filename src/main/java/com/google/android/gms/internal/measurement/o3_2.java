package com.google.android.gms.internal.measurement;

import java.io.IOException;
import java.nio.ByteBuffer;

import media.metadata.AudioTrack;
import media.metadata.FileChannelReader;
import media.metadata.OffsetValue;
import media.metadata.VorbisCommentParser;
import storage.file.FileNode;

/**
 * App helpers that the minifier merged into one class: MPEG audio tables, the FLAC tag reader
 * and TIFF byte decoding.
 */
public class o3_2 {
    /** MPEG-1 sample rates by index; MPEG-2 and 2.5 divide them by 2 and 4. */
    public static final int[] V0 = {44100, 48000, 32000};
    /** Bit rates in kbps by index: MPEG-1 Layer I, II, III; MPEG-2/2.5 Layer I, Layer II and III. */
    public static final short[] W0 = {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 0};
    public static final short[] X0 = {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0};
    public static final short[] Y0 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    public static final short[] Z0 = {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0};
    public static final short[] a1 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

    /** Reads a FLAC file's STREAMINFO, VORBIS_COMMENT and PICTURE blocks into the track. */
    public static void D(FileNode file, AudioTrack track) throws IOException {
        FileChannelReader reader = new FileChannelReader(file, 512);
        try {
            ByteBuffer buffer = reader.buffer;
            if (!reader.seek(0) || !reader.ensureAvailable(4) || buffer.getInt() != 0x664C6143) { // "fLaC"
                return;
            }
            boolean last = false;
            while (!last && reader.ensureAvailable(4)) {
                int header = buffer.getInt();
                last = header < 0;
                int type = (header >>> 24) & 0x7F;
                int length = header & 0xFFFFFF;
                long end = reader.getPosition() + length;
                if (type == 0 && reader.ensureAvailable(18)) { // STREAMINFO
                    buffer.position(buffer.position() + 10);
                    long bits = buffer.getLong();
                    int rate = (int) (bits >>> 44);
                    long samples = bits & 0xFFFFFFFFFL;
                    track.put(AudioTrack.KEY_FREQUENCY, rate);
                    track.put(AudioTrack.KEY_CHANNELS, (short) (((bits >>> 41) & 7) + 1));
                    track.put(AudioTrack.KEY_BITS, (short) (((bits >>> 36) & 31) + 1));
                    if (rate > 0 && samples > 0) {
                        track.setDuration((int) (samples * 1000 / rate));
                    }
                } else if (type == 4 && reader.ensureAvailable(4)) { // VORBIS_COMMENT
                    VorbisCommentParser.readVorbisComments(reader, track);
                } else if (type == 6 && reader.ensureAvailable(8)) { // PICTURE
                    buffer.getInt();
                    reader.skip(buffer.getInt());
                    reader.ensureAvailable(4);
                    reader.skip(buffer.getInt());
                    reader.ensureAvailable(20);
                    buffer.position(buffer.position() + 16);
                    int size = buffer.getInt();
                    AudioTrack.addFrame(track, OffsetValue.create(size, reader.getPosition()));
                }
                reader.seek(end);
            }
        } finally {
            reader.close();
        }
    }

    /** Decodes a 4-byte int from buf at off: 73 ('I') little-endian, otherwise big-endian. */
    public static int c(int off, int byteOrder, byte[] buf) {
        if (byteOrder == 73) {
            return (buf[off] & 255) | (buf[off + 1] & 255) << 8 | (buf[off + 2] & 255) << 16 | buf[off + 3] << 24;
        }
        return buf[off] << 24 | (buf[off + 1] & 255) << 16 | (buf[off + 2] & 255) << 8 | (buf[off + 3] & 255);
    }

    /** Decodes an unsigned 2-byte value from buf at off, in the same byte orders as c. */
    public static int d(int off, int byteOrder, byte[] buf) {
        if (byteOrder == 73) {
            return (buf[off] & 255) | (buf[off + 1] & 255) << 8;
        }
        return (buf[off] & 255) << 8 | (buf[off + 1] & 255);
    }

    /** Formats a duration in milliseconds as m:ss, or h:mm:ss from one hour up. */
    public static String s(long ms) {
        long sec = ms / 1000;
        long h = sec / 3600, m = (sec / 60) % 60, ss = sec % 60;
        return h > 0 ? String.format(java.util.Locale.US, "%d:%02d:%02d", h, m, ss)
                : String.format(java.util.Locale.US, "%d:%02d", m, ss);
    }

    /** Converts dp to pixels for the context's display. */
    public static float q(android.content.Context context, float dp) {
        return android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
