/*
 * Parses a Vorbis comment block from a reader already positioned at its vendor length. It stores
 * the title, artist, album, track number and the location of an embedded picture in an AudioTrack.
 * All fields are read little-endian, and the buffer's previous byte order is restored when parsing
 * ends normally.
 */
package media.metadata;

import app.media.vorbis.VorbisDataKey;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import report.ErrorReporter;

public abstract class VorbisCommentParser {
    public static final int INITIAL_CAPACITY = 27;
    public static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The result of ensureAvailable is ignored; when called from readVorbisComments, the whole
     * comment has already been made available.
     */
    public static String readString(SeekableReader seekableReader, int length) throws IOException {
        byte[] bytes = new byte[length];
        seekableReader.ensureAvailable(length);
        seekableReader.getBuffer().get(bytes);
        return new String(bytes, UTF8);
    }

    public static void readVorbisComments(SeekableReader seekableReader, AudioTrack audioTrack) throws IOException {
        ByteBuffer buffer = seekableReader.getBuffer();
        ByteOrder savedOrder = buffer.order();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int vendorLength = buffer.getInt();
        // A negative length, which is above 2^31-1 when read as unsigned, ends parsing at once.
        if (vendorLength < 0) {
            buffer.order(savedOrder);
            return;
        }
        seekableReader.skip(vendorLength);
        seekableReader.ensureAvailable(4);
        int commentCount = buffer.getInt();
        int index = 0;
        // Stops after commentCount entries, when the four length bytes are not available, or at a
        // comment longer than the reader can make available.
        while (index < commentCount && seekableReader.ensureAvailable(4)) {
            int commentLength = buffer.getInt();
            if (commentLength < 0 || !seekableReader.ensureAvailable(commentLength)) {
                break;
            }
            StringBuilder sb = new StringBuilder(INITIAL_CAPACITY);
            while (true) {
                if (sb.length() >= commentLength) {
                    break;
                }
                // Key bytes are widened to char one by one, so only single-byte characters come
                // through intact.
                char c = (char) buffer.get();
                if (c != '=') {
                    sb.append(c);
                } else {
                    // The '=' counts toward the comment length but not toward the value. Example:
                    // TITLE=Song has length 10 and a key of 5, so valueLength is 4. A comment with
                    // no '=' becomes all key, with valueLength 0.
                    commentLength--;
                    break;
                }
            }
            int valueLength = commentLength - sb.length();
            String key = sb.toString();
            if ("TITLE".equalsIgnoreCase(key)) {
                audioTrack.put(MediaMetadata2.KEY_TITLE, readString(seekableReader, valueLength));
            } else if ("ARTIST".equalsIgnoreCase(key)) {
                audioTrack.put(AudioTrack.KEY_ARTIST, readString(seekableReader, valueLength));
            } else if ("ALBUM".equalsIgnoreCase(key)) {
                audioTrack.put(AudioTrack.KEY_ALBUM, readString(seekableReader, valueLength));
            } else if ("TRACKNUMBER".equalsIgnoreCase(key)) {
                audioTrack.setTrackNumber(readString(seekableReader, valueLength));
            } else if ("METADATA_BLOCK_PICTURE".equalsIgnoreCase(key)) {
                // The picture is recorded by position and length, not read. Positions beyond
                // Integer.MAX_VALUE are reported and stored as EmptyValue, and the value is
                // skipped either way.
                long position = seekableReader.getPosition();
                AbstractImageInfo picture;
                if (position <= 2147483647L) {
                    picture = new VorbisDataKey((int) position, valueLength);
                } else {
                    ErrorReporter.getInstance().report(new IllegalStateException("long offset: " + position));
                    picture = new EmptyValue();
                }
                audioTrack.put(AudioTrack.KEY_LAST_FRAME, picture);
                seekableReader.skip(valueLength);
            } else {
                seekableReader.skip(valueLength);
            }
            index++;
        }
        buffer.order(savedOrder);
    }
}
