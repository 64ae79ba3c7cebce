package fat;

import java.nio.ByteBuffer;

/**
 * Operations on a run-length encoded bit set.
 */
public interface RunSetOps {

    int nextClear(int fromIndex);

    int nextSet(int fromIndex);

    /**
     * Returns the start of a matching run, or -1.
     */
    int findSetRun(int startBit, int endBit, int runLength);

    boolean isEmpty();

    int cardinality();

    /**
     * The length of the set in bits, 1 past the last bit.
     * @return
     */
    int length();

    int readInto(ByteBuffer buffer);

    /**
     * Sets bits in [start, end) to b.
     */
    void setRange(int start, int end, boolean b);

    void truncate(int numBits);
}
