package index;

import java.util.ArrayList;
import java.util.List;

import ntfs.AttributeContainer;
import ntfs.NodeSlot;
import ntfs.NtfsRecord;

/**
 * The nodes an index search passed through, each with its binary-search result. The last slot
 * tells whether the key was found and where.
 */
public final class IndexPath {

    public final List<NodeSlot> nodes;

    public IndexPath(int capacity) {
        nodes = new ArrayList<>(capacity);
    }

    public IndexPath(List<NodeSlot> nodes) {
        this.nodes = nodes;
    }

    public void add(AttributeContainer node, int index) {
        nodes.add(new NodeSlot(node, index));
    }

    public AttributeContainer getNode() {
        return nodes.get(nodes.size() - 1).node;
    }

    public int getPosition() {
        return nodes.get(nodes.size() - 1).index;
    }

    public boolean isFound() {
        return getPosition() >= 0;
    }

    public boolean isPresent() {
        return isFound();
    }

    /** The entry that was found. */
    public NtfsRecord get() {
        return (NtfsRecord) getNode().getAttributes().get(getPosition());
    }
}
