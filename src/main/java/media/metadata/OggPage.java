/*
 * One Ogg page's granule position and its packets, held as slices of the reader's buffer that stay
 * valid only until that buffer is refilled.
 */
package media.metadata;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class OggPage {
    public final long granulePosition;
    public final ArrayList<ByteBuffer> packets;

    public OggPage(long granulePosition, ArrayList<ByteBuffer> packets) {
        this.granulePosition = granulePosition;
        this.packets = packets;
    }
}
