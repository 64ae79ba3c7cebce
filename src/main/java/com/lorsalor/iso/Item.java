/*
 * Couples an item's info entry with its associated values and its data location. Type, size,
 * equality and hash all come from the info entry, so two Items built for the same entry are equal.
 */
package com.lorsalor.iso;

import app.mp4.box.ExtentBox;
import app.mp4.box.ImageSpatialExtents;
import app.mp4.box.ItemInfoEntry;

/**
 * An item with its info entry, its associated values and its location
 */
public class Item implements HasType, Sized {
    public final ItemInfoEntry info;
    public final Object[] values;
    public final ExtentBox location;

    public Item(ItemInfoEntry info, Object[] values, ExtentBox location) {
        this.info = info;
        this.values = values;
        this.location = location;
    }

    @Override
    public final int getType() {
        return info.itemType;
    }

    @Override
    public final int size() {
        // Returns the info entry's id, not a byte count.
        return info.id;
    }

    public final ImageSpatialExtents findSubItem() {
        Object child = null;
        for (Object value : values) {
            if (value instanceof HasType) {
                HasType hasType = (HasType) value;
                // ispe
                if (hasType.getType() == 1769173093) {
                    child = hasType;
                    break;
                }
            }
        }
        // The first value with that type decides: if it is not an ImageSpatialExtents, the result
        // is null and later values are not checked.
        return child instanceof ImageSpatialExtents ? (ImageSpatialExtents) child : null;
    }

    /**
     * Return the location of the data
     */
    public ExtentBox getLocation() {
        return location;
    }

    @Override
    public final boolean equals(Object o) {
        // A non-Item argument falls back to Object identity, which is always false for this
        // object.
        return o instanceof Item ? info.equals(((Item) o).info) : super.equals(o);
    }

    @Override
    public final int hashCode() {
        return info.hashCode();
    }
}
