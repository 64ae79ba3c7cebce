/*
 * Static helpers that classify files by name and by content. The name helpers split a file name at
 * its last dot. getMimeType looks up the lowercase dotted extension in MIME_TYPES, which the
 * static block fills, then falls back to the JDK's guess and finally to a generic binary type.
 * isGif and isLittleEndianContainer each read a fixed-size block from the start of a file and
 * check byte patterns in it. Both return false when the file is shorter than that block.
 */
package media.metadata;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import storage.file.FileNode;

public abstract class FileTypeDetector {

    /**
     * Keys are lowercase extensions that include the leading dot, matching what getExtension
     * returns. Entries here take priority over URLConnection's guess in getMimeType.
     */
    public static final HashMap MIME_TYPES = new HashMap();

    /**
     * The test is index > 0, not >= 0, so a name that only starts with a dot, such as ".hidden",
     * is returned whole. "a.b.jpg" gives "a.b".
     */
    public static String getBaseName(final String file){
        int index = file.lastIndexOf('.');

        return index > 0 ? file.substring(0, index) : file;
    }

    /**
     * Keeps the dot and lowercases the result, so "Photo.JPG" gives ".jpg". A name with no dot
     * gives null.
     */
    public static String getExtension(final String file){
        int index = file.lastIndexOf('.');

        if (index >= 0){
            return file.substring(index).toLowerCase();
        }
        return null;
    }

    public static String getExtensionWithoutDot(final String file){
        int index = file.lastIndexOf('.');

        if (index >= 0){
            return file.substring(index + 1).toLowerCase();
        }
        return null;
    }

    /**
     * With no dot the extension is null, the table lookup misses, and the name passed to the JDK
     * becomes "dummynull".
     */
    public static String getMimeType(final String name){
        String extension = FileTypeDetector.getExtension(name);
        String type = (String) MIME_TYPES.get(extension);

        if (type == null) {
            String fakeFileName = "dummy" + extension; // For mime type lookup
            type = URLConnection.guessContentTypeFromName(fakeFileName);

            if (type == null) {
                type = "application/octet-stream";
            }
        }
        return type;
    }


    public static final byte[] NETSCAPE_EXTENSION_ID = "NETSCAPE2.0".getBytes();

    /**
     * Requires a full 1024-byte read; a shorter file returns false. Byte 10 is the packed flags
     * byte. Bit 7 says a global color table is present, and the low three bits n give 1 << (n + 1)
     * entries of 3 bytes each. For example, flags 0xF7 give 256 entries, so the walk starts at 13
     * + 768 = 781, just past the 13-byte header. Each '!' starts an extension. Type -1 (0xFF) is
     * compared against the identifier, type -7 (0xF9) is skipped by its length plus the terminator
     * byte, and any other type ends the walk.
     */
    public static boolean isGif(FileNode file) throws IOException {

        try(FileChannel channel = file.openReadChannel()) {
            ByteBuffer buffer = file.canRead() ? ByteBuffer.allocateDirect(1024) : ByteBuffer.allocate(1024);

            // Read 1024 bytes and walk the extension blocks after the global color table,
            // looking for the 'NETSCAPE2.0' application extension of an animated gif

            if (channel.read(buffer) == buffer.capacity()) { // 1024

                final int colors = buffer.get(10) & 0x07; // flags 1 to 3
                final int globalColorTableSize = (buffer.get(10) & 0x80) != 0 ? 1 << (colors + 1) : 0; // = 1 << ((flags & 0x7) + 1);

                buffer.position(13 + globalColorTableSize * 3);

                while (buffer.get() ==  '!') {
                    int type = buffer.get();
                    int length = buffer.get() & 255;

                    if (type == -1) {
                        byte[] ext = new byte[length];
                        buffer.get(ext);

                        if (Arrays.equals(ext, NETSCAPE_EXTENSION_ID)) {
                            return true; // Animated!
                        }
                    }
                    else if (type == -7) {
                        buffer.position(buffer.position() + length + 1);
                    }
                    else {
                        break;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Reads 512 bytes as little-endian and requires all of them. At offset 12 it compares a
     * four-byte marker, then reads a 32-bit size and skips that many bytes before comparing the
     * next four bytes to a second marker. For example, a size of 10 puts the second check at 12 +
     * 4 + 4 + 10 = 30.
     */
    public static boolean isLittleEndianContainer(FileNode file) throws IOException {
        try(FileChannel channel = file.openReadChannel()) {
            ByteBuffer buffer = file.canRead() ? ByteBuffer.allocateDirect(512) : ByteBuffer.allocate(512);

            buffer.order(ByteOrder.LITTLE_ENDIAN);

            if (channel.read(buffer) == buffer.capacity()) { // 512
                buffer.position(12);
                if (buffer.getInt() == 0x58385056) {
                    int size = buffer.getInt();
                    buffer.position(buffer.position() + size);
                    if (buffer.getInt() == 0x4D494E41) {
                        return true;
                    }
                }
            }
        }
        return false;
    }



    static {
        /** Audio */
        MIME_TYPES.put(".mod", "video/mpeg");
        // Later puts with an existing key would replace earlier ones, so each extension should
        // appear only once in this block.
        MIME_TYPES.put(".mp3", "audio/mpeg");
        MIME_TYPES.put(".wma", "audio/x-ms-wma");
        MIME_TYPES.put(".wpl", "audio/*");
        MIME_TYPES.put(".oga", "audio/ogg");
        MIME_TYPES.put(".flac", "audio/flac");
        MIME_TYPES.put(".m3u", "audio/x-mpegurl");

        /** Video */
        MIME_TYPES.put(".ts", "video/mpeg");
        MIME_TYPES.put(".mts", "video/mpeg");
        MIME_TYPES.put(".mpg", "video/mpeg");
        MIME_TYPES.put(".m2ts", "video/mpeg");
        MIME_TYPES.put(".m2t", "video/mpeg");
        MIME_TYPES.put(".vob", "video/mpeg");
        MIME_TYPES.put(".wtv", "video/mpeg");

        MIME_TYPES.put(".avi", "video/x-msvideo");
        MIME_TYPES.put(".divx", "video/divx");
        MIME_TYPES.put(".dvr-ms", "video/x-ms-dvr");
        MIME_TYPES.put(".mkv", "video/x-matroska");
        MIME_TYPES.put(".m4v", "video/mp4");
        MIME_TYPES.put(".rec", "video/mp4");
        MIME_TYPES.put(".3gp", "video/3gpp");
        MIME_TYPES.put(".3gpp", "video/3gpp");
        MIME_TYPES.put(".asf", "video/x-ms-asf");
        MIME_TYPES.put(".asx", "video/x-ms-asf");
        MIME_TYPES.put(".ogv", "video/ogg");
        MIME_TYPES.put(".flv", "video/x-flv");
        MIME_TYPES.put(".f4v", "video/mp4");
        MIME_TYPES.put(".rmvb", "video/*");
        MIME_TYPES.put(".vdr", "video/x-vdr");
        MIME_TYPES.put(".webm", "video/webm");

        /** Ebook */
        MIME_TYPES.put(".epub", "application/epub+zip");
        MIME_TYPES.put(".mobi", "application/x-mobipocket-ebook");

        MIME_TYPES.put(".cbr", "application/vnd.comicbook+zip");
        MIME_TYPES.put(".cbz", "application/vnd.comicbook+zip");
        MIME_TYPES.put(".csv", "text/csv");
        MIME_TYPES.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put(".srt", "text/plain"); // subtitles
        MIME_TYPES.put(".vtt", "text/vtt"); // subtitles

        /** Raw image */
        MIME_TYPES.put(".cr2", "image/x-canon-cr2"); // Canon Raw
        MIME_TYPES.put(".cr3", "image/x-canon-cr3"); // Canon Raw

        MIME_TYPES.put(".nef", "image/x-nikon-nef");
        MIME_TYPES.put(".orf", "image/x-olympus-orf");
        MIME_TYPES.put(".rwl", "image/x-leica-rwl");
    }

}
