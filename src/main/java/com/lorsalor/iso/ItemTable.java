package com.lorsalor.iso;

import app.mp4.box.AssociationTable;
import app.mp4.box.ExtentBox;
import app.mp4.box.ItemInfoEntry;
import app.mp4.box.ReferenceEntry;

import java.util.List;

public final class ItemTable {
    // pitm
    @BoxField(1885959277)
    Integer id;
    @BoxField(-378966426)
    List<ItemInfoEntry> items;
    @BoxField(-378378906)
    List<ReferenceEntry> links;
    // iloc
    @BoxField(1768714083)
    ExtentBox[] locations;

    // ipma
    @BoxField(1768975713)
    AssociationTable[] sections;
    @BoxField(-378510481)
    List<Object> itemValues;
}
