/*
 * A range entry extended with a mode byte fixed at construction.
 */
package app.batch;

public final class TypedEntry extends RangeEntry {

    public final byte mode;

    public TypedEntry(int index, int length, int deleted, byte mode) {
        super(length, index, deleted);
        this.mode = mode;
    }

}
