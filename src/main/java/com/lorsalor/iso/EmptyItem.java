/*
 * Item subclass that IsoParser.createItem uses for grid items; it adds nothing to Item.
 */
package com.lorsalor.iso;

import app.mp4.box.ExtentBox;
import app.mp4.box.ItemInfoEntry;

public final class EmptyItem extends Item {
    protected EmptyItem(ItemInfoEntry info, Object[] values, ExtentBox location) {
        super(info, values, location);
    }
}
