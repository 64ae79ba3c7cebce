package app.mp4.box;

/** Indexed table of long values. */
public interface LongTable {
    long getValue(int i);
    long[] toLongArray();
}
