/*
 * Records one typed reference from an item id to a buffer of target ids, held as either a
 * ShortBuffer or an IntBuffer. getSortedIds copies the ids into an int array sorted ascending, and
 * toString prints them in that order.
 */
package app.mp4.box;

import com.lorsalor.iso.HasType;
import header.BoxHeader;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

public final class ReferenceEntry implements HasType {
    public final int fromId;
    public final Buffer ids;
    public final int type;

    public ReferenceEntry(int type, int fromId, Buffer ids) {
        this.type = type;
        this.fromId = fromId;
        this.ids = ids;
    }

    @Override // com.lorsalor.iso.HasType
    public final int getType() {
        return this.type;
    }

    public final int[] getSortedIds() {
        int[] sorted;
        Buffer buffer = this.ids;
        // Reads by absolute index up to capacity, so the buffer's position and limit neither
        // matter nor change; 16-bit ids are widened as unsigned.
        if (buffer instanceof ShortBuffer) {
            ShortBuffer shortBuffer = (ShortBuffer) buffer;
            int capacity = shortBuffer.capacity();
            sorted = new int[capacity];
            for (int i = 0; i < capacity; i++) {
                sorted[i] = shortBuffer.get(i) & 65535;
            }
        } else if (buffer instanceof IntBuffer) {
            IntBuffer intBuffer = (IntBuffer) buffer;
            int capacity = intBuffer.capacity();
            sorted = new int[capacity];
            for (int i = 0; i < capacity; i++) {
                sorted[i] = intBuffer.get(i);
            }
        } else {
            // Any other buffer kind yields an empty array.
            return new int[0];
        }
        Arrays.sort(sorted);
        return sorted;
    }

    public final String toString() {
        return '{' + "type=" + BoxHeader.typeName(this.type) + ", fromId=" + this.fromId + ", toIds=" + Arrays.toString(getSortedIds()) + '}';
    }
}
