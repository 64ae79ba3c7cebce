package app.log;

import java.util.Arrays;

/**
 * The base64 alphabet (RFC 4648) and its reverse table for VorbisImageDataSource (Ogg
 * METADATA_BLOCK_PICTURE): -1 for characters outside the alphabet, 0 for the '=' padding.
 */
public final class Base64Tables {
    public static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    public static final int[] DECODE_TABLE = new int[256];

    static {
        Arrays.fill(DECODE_TABLE, -1);
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODE_TABLE[ALPHABET[i]] = i;
        }
        DECODE_TABLE['='] = 0;
    }

    private Base64Tables() {
    }
}
