/*
 * Each field is tagged with the box type code it is read from; IsoParser requires every field
 * except links and throws NullPointerException if one is null.
 */
package com.lorsalor.iso;

import app.mp4.box.AssociationTable;
import app.mp4.box.ExtentBox;
import app.mp4.box.ItemInfoEntry;
import app.mp4.box.ReferenceEntry;

import java.util.List;

public final class ItemTable {
    // pitm
    @BoxType(1885959277)
    Integer id;
    @BoxType(-378966426)
    List<ItemInfoEntry> items;
    @BoxType(-378378906)
    List<ReferenceEntry> links;
    // iloc
    @BoxType(1768714083)
    ExtentBox[] locations;

    // ipma
    @BoxType(1768975713)
    AssociationTable[] sections;
    @BoxType(-378510481)
    List<Object> itemValues;
}
