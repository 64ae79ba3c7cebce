/*
 * Holds an id and a buffer of raw association values, and turns them into ints with the top bit of
 * each value cleared. The buffer may be a ByteBuffer or a ShortBuffer, and the element width
 * follows from which it is.
 */
package app.mp4.box;

import com.lorsalor.iso.Sized;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

/** Associations of an id, stored as bytes or shorts with the top bit masked off. */
public final class AssociationTable implements Sized {
    public final int id;
    public final Buffer buffer;

    public AssociationTable(int id, Buffer buffer) {
        this.id = id;
        this.buffer = buffer;
    }

    public int[] getAssociations() {
        Buffer buffer = this.buffer;
        return getAssociations(buffer);
    }

    private int[] getAssociations(Buffer buffer) {
        // The loop uses absolute gets from index 0 to capacity - 1, so the buffer's position and
        // limit are ignored and left unchanged.
        int[] associations = new int[buffer.capacity()];
        for (int i = 0; i < associations.length; i++) {
            if (buffer instanceof ByteBuffer) {
                // A byte 0x83 becomes 3 and a short 0x8005 becomes 5; for any other Buffer type
                // the slots stay 0.
                associations[i] = 0x7f & ((ByteBuffer)buffer).get(i);
            } else if (buffer instanceof ShortBuffer) {
                associations[i] = 0x7fff & ((ShortBuffer) buffer).get(i);
            }
        }
        return associations;
    }

    @Override
    public int size() {
        return id;
    }

    @Override
    public String toString() {
        return AssociationTable.class.getSimpleName() + "{"+
            "id=" + id +
            ", associations=" + Arrays.toString(getAssociations()) +
            '}';
    }
}
