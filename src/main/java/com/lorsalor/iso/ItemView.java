/*
 * Item subclass that IsoParser creates for av01 and hvc1 items and for the tiles of a grid;
 * getLocation returns the same field as in Item.
 */
package com.lorsalor.iso;

import app.mp4.box.ExtentBox;
import app.mp4.box.ItemInfoEntry;

public final class ItemView extends Item {

    /**
     * Return the location of the data
     */
    @Override
    public ExtentBox getLocation() {
        return location;
    }

    protected ItemView(ItemInfoEntry info, Object[] values, ExtentBox location) {
        super(info, values, location);
    }
}
