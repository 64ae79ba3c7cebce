/*
 * Offset and length of an encoded image within a file; the no-argument form is empty.
 */
package app.media.vorbis;

import media.metadata.OffsetValue;

public final class VorbisDataKey extends OffsetValue {
    protected VorbisDataKey() {
        super(0, 0);
    }

    public VorbisDataKey(int offset, int length) {
        super(offset, length);
    }
}
