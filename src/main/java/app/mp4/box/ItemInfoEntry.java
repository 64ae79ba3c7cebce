/*
 * Describes one item by id, name, content type and item type. getType gives the item type and
 * Sized.size returns the id.
 */
package app.mp4.box;

import com.lorsalor.iso.HasType;
import com.lorsalor.iso.Sized;
import header.BoxHeader;

public final class ItemInfoEntry implements HasType, Sized {
    public final String contentType;
    public final int id;
    public final int itemType;
    public final String name;

    public ItemInfoEntry(int id, String name, String contentType, int itemType) {
        this.id = id;
        this.name = name;
        this.contentType = contentType;
        this.itemType = itemType;
    }

    @Override // com.lorsalor.iso.HasType
    public final int getType() {
        return this.itemType;
    }

    @Override // com.lorsalor.iso.Sized
    public final int size() {
        return this.id;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("ItemInfoEntry{id=");
        sb.append(this.id);
        String name = this.name;
        // The name must be non-null here. An empty name is omitted, and the item type is left out
        // when it equals Integer.MIN_VALUE.
        if (!name.isEmpty()) {
            sb.append(", name=");
            sb.append(name);
        }
        int itemType = this.itemType;
        if (itemType != Integer.MIN_VALUE) {
            sb.append(", itemType=");
            sb.append(BoxHeader.typeName(itemType));
        }
        sb.append('}');
        return sb.toString();
    }
}
