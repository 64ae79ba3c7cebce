package app.mp4.box;

/**
 * Indexed int sequence offering a full copy, single-element access and its length.
 */
public interface IntArray {
    int[] toArray();

    int get2(int index);

    int size();
}
