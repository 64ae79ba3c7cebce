/*
 * Immutable pairing of an index node with the search position recorded for it.
 */
package ntfs;

public final class NodeSlot {

    public final AttributeContainer node;
    public final int index;

    public NodeSlot(AttributeContainer node, int index) {
        this.node = node;
        this.index = index;
    }

}
