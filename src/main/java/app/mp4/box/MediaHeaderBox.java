/*
 * Extends the timed box with a three-letter language unpacked from a short.
 */
package app.mp4.box;

/** Timed box that also keeps the packed three-letter language code. */
public final class MediaHeaderBox extends TimedBox {
    public final String language;

    public MediaHeaderBox(long creation, long mod, int tics, long duration, short packed) {
        super(creation, mod, tics, duration);
        char[] codes = new char[3];
        for (int i = 0; i < codes.length; i++) {
            // Each letter is a 5-bit field, highest first, ORed with 0x60; 0x15C7 gives 5, 14 and
            // 7, which spell "eng". The short's top bit is ignored.
            codes[i] = (char)(0x60 | ((packed >> (2 - i) * 5) & 0x1f));
        }
        this.language = new String(codes);
    }

    @Override
    public String toString() {
        return describeFields() +
            ", lang=" + language +
            '}';
    }
}
