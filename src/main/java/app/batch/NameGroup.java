/*
 * Top-level group node keyed by an entry's major type, holding MergedTag children with one child
 * per lowercased subtype. addEntry and release reuse one SortKey probe, key2, so that
 * children.indexOf can find a child through NamedNode.equals on key. addEntry returns a newly
 * created child or null. release returns a child whose count reached zero, after removing it.
 */
package app.batch;

import java.util.ArrayList;

public final class NameGroup extends FolderNode {
    public final ArrayList<MergedTag> children;
    /**
     * A scratch probe that every addEntry and release call overwrites; it is never put into
     * children.
     */
    public final SortKey key2;

    public NameGroup(MergedTag mergedTag) {
        // The MergedTag passed in becomes the first child, and count starts at 1 from FolderNode
        // to cover it.
        super(mergedTag.file, mergedTag.file.getMajorType());
        this.children = new ArrayList<>();
        this.key2 = new SortKey();
        this.children.add(mergedTag);
    }

    @Override
    public String getKey() {
        // A null key makes this node the group header. GroupComparator puts it before its
        // same-named items, and GroupKeyComparator puts it after all keyed nodes.
        return null;
    }

    @Override
    public FolderNode addEntry(SortKey position) {
        FolderNode folderNode = null;
        // The group's count rises for every entry, whether or not its subtype is new.
        this.count++;
        key2.file = position.file;
        String subtype = position.file.getSubtype();
        if (subtype == null) {
            key2.key = "";
        } else {
            key2.key = subtype.toLowerCase();
        }
        // For example, subtype "Live" probes with key "live". An existing child keyed "live" takes
        // the entry; otherwise a new MergedTag is appended and returned.
        int indexOf = children.indexOf(key2);
        if (indexOf < 0) {
            MergedTag mergedTag = new MergedTag(position.file);
            this.children.add(mergedTag);
            folderNode = mergedTag;
        } else {
            this.children.get(indexOf).addEntry(position);
        }
        return folderNode;
    }

    @Override
    public void collectInto(ArrayList<FolderNode> destinationArray) {
        destinationArray.add(this);
        destinationArray.addAll(children);
    }

    @Override
    public FolderNode release(SortKey currentGroupPosition) {
        // This group's count drops first, even when no child matches the subtype.
        super.release(currentGroupPosition);
        key2.file = currentGroupPosition.file;
        String s = currentGroupPosition.file.getSubtype();
        if (s == null) {
            key2.key = "";
        } else {
            key2.key = s.toLowerCase();
        }
        int indexOf = children.indexOf(key2);
        if (indexOf >= 0) {
            FolderNode folderNode = children.get(indexOf);
            folderNode.release(currentGroupPosition);
            // A child emptied to zero is removed and returned; any other case returns null.
            if (folderNode.count == 0) {
                children.remove(folderNode);
                return folderNode;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Prints the lowercased major type, or "" when it was null.
        return key;
    }
}
