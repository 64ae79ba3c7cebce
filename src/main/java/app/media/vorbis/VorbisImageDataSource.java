/*
 * Extracts an embedded image from a file. The file's decoded stream is cut to the base64 span
 * given by a VorbisDataKey, that span is base64-decoded, and the resulting binary block is walked
 * past its leading fields to the image bytes. It reports mode 0, so BitmapDecoder calls readBytes;
 * descriptor and channel access throw. A malformed step returns null instead of throwing.
 */
package app.media.vorbis;

import app.log.Base64Tables;

import app.profile.ProfileUtils;

import storage.file.DataSource;
import storage.file.FileNode;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public final class VorbisImageDataSource implements DataSource {

    public final FileNode file;
    public final int offset;
    public final int length;

    public VorbisImageDataSource(FileNode fileNode, VorbisDataKey vorbisDataKey) {
        this.file = fileNode;
        // Keeps the low 32 bits of the key's offset as an int.
        this.offset = (int) (vorbisDataKey.offset & 4294967295L);
        this.length = vorbisDataKey.length;
    }

    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public ReadableByteChannel openChannel() {
        throw sneakyThrow(new IOException("Not Implemented"));
    }

    @Override
    public long getSize() {
        // Estimated decoded size: each base64 character carries 6 bits, so 400 characters give 300
        // bytes.
        return this.length * 6L / 8L;
    }

    @Override
    public FileDescriptor getFileDescriptor() throws IOException {
        throw new IOException("Not Implemented");
    }

    @Override
    public byte getSourceType() {
        return 1;
    }

    @Override
    public String toString() {
        return "VorbisImageDataSource {file=" + file.getName() + ", offset=" + offset + ", len=" + length + "}";
    }

    @Override
    public byte[] readBytes() throws IOException {
        ByteBuffer decodeProfileStream = ProfileUtils.decodeProfileStream(file, null);
        // A missing stream from ProfileUtils yields no bytes.
        if (decodeProfileStream == null) {
            return null;
        }
        int start = this.offset;
        ((Buffer) decodeProfileStream).position(start);
        ((Buffer) decodeProfileStream).limit(start + this.length);
        // Position and limit select the key's span; remaining is its length unless the stream ends
        // sooner.
        int remaining = decodeProfileStream.remaining();
        byte[] encoded = new byte[remaining];
        decodeProfileStream.get(encoded);
        char[] alphabet = Base64Tables.ALPHABET;
        int[] decodeTable = Base64Tables.DECODE_TABLE;
        // Characters outside the base64 alphabet are skipped
        int separatorCount = 0;
        // Counts characters with a negative table entry; these are left out of every count below.
        for (int index = 0; index < remaining; index++) {
            if (decodeTable[encoded[index] & 255] < 0) {
                separatorCount++;
            }
        }
        int validCount = remaining - separatorCount;
        byte[] decoded;
        // The accepted characters must form whole 4-character groups, or decoding gives up.
        if (validCount % 4 != 0) {
            decoded = null;
        } else {
            int padding = 0;
            int end = remaining;
            // Walks back from the end past characters whose table entry is not positive, counting
            // '=' (61) as padding; index 0 is never examined.
            while (end > 1) {
                end--;
                byte value = encoded[end];
                if (decodeTable[value & 255] > 0) {
                    break;
                }
                if (value == 61) {
                    padding++;
                }
            }
            // Example: 8 accepted characters with one trailing '=' give 8*6>>3 - 1 = 5 bytes.
            int decodedLength = ((validCount * 6) >> 3) - padding;
            decoded = new byte[decodedLength];
            int outIndex = 0;
            int inIndex = 0;
            while (outIndex < decodedLength) {
                int charCount = 0;
                int bits = 0;
                // Gathers 4 accepted characters into 24 bits, the first in bits 18 to 23; a
                // skipped character undoes its own increment.
                while (charCount < 4) {
                    int sextet = decodeTable[encoded[inIndex++] & 255];
                    if (sextet >= 0) {
                        bits |= sextet << (18 - charCount * 6);
                    } else {
                        charCount--;
                    }
                    charCount++;
                }
                // Emits up to 3 bytes per group, stopping at decodedLength so padding bits are
                // dropped.
                decoded[outIndex++] = (byte) (bits >> 16);
                if (outIndex < decodedLength) {
                    decoded[outIndex++] = (byte) (bits >> 8);
                    if (outIndex < decodedLength) {
                        decoded[outIndex++] = (byte) bits;
                    }
                }
            }
        }
        if (decoded == null) {
            return null;
        }
        // Skip a leading int, two length-prefixed fields and 16 more bytes, then read the length-prefixed data
        ByteBuffer wrap = ByteBuffer.wrap(decoded);
        // Needs room for the leading int and the first length.
        if (wrap.remaining() < 8) {
            return null;
        }
        wrap.getInt();
        int firstLength = wrap.getInt();
        // firstLength must leave 4 bytes for the second length.
        if (firstLength < 0 || firstLength > wrap.remaining() - 4) {
            return null;
        }
        ((Buffer) wrap).position(wrap.position() + firstLength);
        int secondLength = wrap.getInt();
        // secondLength must leave the 16 skipped bytes plus the 4-byte image length.
        if (secondLength < 0 || secondLength > wrap.remaining() - 20) {
            return null;
        }
        ((Buffer) wrap).position(wrap.position() + secondLength + 16);
        int imageLength = wrap.getInt();
        // The image length must fit in what is left; those bytes are copied out and returned.
        if (imageLength < 0 || imageLength > wrap.remaining()) {
            return null;
        }
        byte[] imageData = new byte[imageLength];
        wrap.get(imageData);
        return imageData;
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
