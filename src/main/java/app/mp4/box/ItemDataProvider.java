/*
 * Holds raw codec configuration bytes and splits them into TypedBuffer items; kind 0 is 'av1C' and
 * any other kind is 'hvcC', both for getType and for getItems. The AV1 path returns one copied
 * item, while the HEVC path walks the arrays after byte 22 and returns slices sharing the original
 * data.
 */
package app.mp4.box;

import com.lorsalor.iso.HasType;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Codec configuration data (av1C or hvcC) split into typed buffers. */
public final class ItemDataProvider implements ItemProvider, HasType {
    public final byte[] data;
    public final int kind;

    public ItemDataProvider(byte[] data, int kind) {
        this.kind = kind;
        this.data = data;
    }

    @Override
    public int getType() {
        switch (kind) {
            case 0:
                return 1635135811; // 'av1C'
            default:
                return 1752589123; // 'hvcC'
        }
    }

    @Override
    public List getItems() {
        switch (kind) {
            case 0:
                return getAv1Items();
            default:
                return getHevcItems();
        }
    }

    private List getAv1Items() {
        // everything after the 4-byte header
        ByteBuffer contentBuffer = ByteBuffer.allocate(data.length - 4);
        contentBuffer.put(data, 4, contentBuffer.capacity());
        // The flip sets the limit to the copied length and the position to 0, so the view covers
        // exactly the copied bytes.
        contentBuffer.flip();
        return Collections.<TypedBuffer>singletonList(new TypedBuffer((byte) 0, contentBuffer.asReadOnlyBuffer()));
    }

    private List getHevcItems() {
        ByteBuffer buffer = ByteBuffer.wrap(data).asReadOnlyBuffer();
        buffer.position(22); // skip to the array count
        int itemCount = 0xff & buffer.get();
        ArrayList<TypedBuffer> result = new ArrayList<>(itemCount);
        for (int i = 0; i < itemCount; i++) {
            // The low six bits of each array header byte become the item type.
            int type = 0x3f & buffer.get();
            int unitCount = 0xffff & buffer.getShort();
            for (int j = 0; j < unitCount; j++) {
                int length = 0xffff & buffer.getShort();
                // The limit is narrowed so slice covers just this unit. Restoring it afterwards
                // lets the next length read go past the unit; without that, get would throw
                // BufferUnderflowException. At position 30 with length 24, the slice spans 30 to
                // 53 and reading resumes at 54.
                buffer.limit(buffer.position() + length);
                result.add(new TypedBuffer((byte) type, buffer.slice()));
                buffer.position(buffer.limit());
                buffer.limit(data.length);
            }
        }
        return result;
    }
}
