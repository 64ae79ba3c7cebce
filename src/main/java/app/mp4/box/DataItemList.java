/*
 * Holds two lists of byte arrays and exposes them as TypedBuffer items, with type 7 for the first
 * list and 8 for the second.
 */
package app.mp4.box;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Two lists of data units, tagged with types 7 and 8. */
public final class DataItemList implements ItemProvider {
    public final byte[][] primaryData;
    public final byte[][] secondaryData;

    public DataItemList(byte[][] primaryData, byte[][] secondaryData) {
        this.primaryData = primaryData;
        this.secondaryData = secondaryData;
    }

    @Override
    public List getItems() {
        // Every primary item precedes every secondary one, so TypedBuffer.findBuffer with type 7
        // finds the first primary array. Each buffer is a read-only view over the stored array,
        // not a copy.
        ArrayList<TypedBuffer> tracks = new ArrayList<>(2);
        for (byte[] track : primaryData) {
            tracks.add(new TypedBuffer((byte) 7, ByteBuffer.wrap(track).asReadOnlyBuffer()));
        }
        for (byte[] track : secondaryData) {
            tracks.add(new TypedBuffer((byte) 8, ByteBuffer.wrap(track).asReadOnlyBuffer()));
        }
        return tracks;
    }
}
