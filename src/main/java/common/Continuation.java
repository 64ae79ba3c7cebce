package common;

/** The rest of a directory listing that did not fit into one reply. */
public final class Continuation {
    public final String key;
    public Object[] items;
    public int offset;

    public Continuation(String key, Object[] items, int offset) {
        this.key = key;
        // Only the entries from offset on are kept; the next page starts with them.
        this.items = java.util.Arrays.copyOfRange(items, offset, items.length);
        this.offset = offset;
    }
}
