package collation;

import java.nio.ByteBuffer;

/**
 * The volume's $UpCase table: one upper-case character for each UTF-16 unit, kept in pages of
 * 256 indexed by the high byte. Index keys are names upcased through it.
 */
public final class UpcaseTable {

    public final char[][] pages = new char[256][];

    /** data holds the little-endian table; units it does not cover map to themselves. */
    public UpcaseTable(ByteBuffer data) {
        for (int page = 0; page < 256; page++) {
            char[] chars = new char[256];
            for (int i = 0; i < 256; i++) {
                int c = (page << 8) | i;
                chars[i] = 2 * c + 1 < data.limit() ? data.getChar(2 * c) : (char) c;
            }
            pages[page] = chars;
        }
    }

    public char[] getPage(char c) {
        return pages[c >> 8];
    }

    public String upcase(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = getPage(chars[i])[chars[i] & 0xff];
        }
        return new String(chars);
    }

    /** The index key of a file name. */
    public String collate(String name) {
        return upcase(name);
    }
}
