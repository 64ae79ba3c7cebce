/*
 * Builds Item objects from a parsed ItemTable. The constructor copies the table's lists into
 * arrays. loadItem finds an info entry by id, and createItem pairs it with its location and its
 * associated values, choosing the Item subclass from the item type. The static block builds the
 * nested registry of box readers, keyed by box type codes, that the schema object wraps for
 * parsing.
 */
package com.lorsalor.iso;

import app.mp4.box.ArrayReader;
import app.mp4.box.AssociationTable;
import app.mp4.box.BoxReader;
import app.mp4.box.BoxReader2;
import app.mp4.box.CountedValueReader;
import app.mp4.box.ExtentBox;
import app.mp4.box.GenericSampleReader;
import app.mp4.box.IsoFieldReader;
import app.mp4.box.ItemInfoEntry;
import app.mp4.box.ReaderRegistry;
import app.mp4.box.ReaderRegistrySet;
import app.mp4.box.ReferenceEntry;
import app.mp4.box.TypeReaderFactory;
import app.mp4.box.WrappingReader;

import app.log.BoxUtils;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates {@link Item}s from the tables of an {@link ItemTable}
 */
public final class IsoParser {
    /**
     * Shared zero-length result for items with no usable associations.
     */
    public final static Object[] EMPTY_VALUES = new Object[0];
    public final ItemInfoEntry[] items;
    public final AssociationTable[] sections;
    public final Object[] itemValues;
    public final int id;
    public final ExtentBox[] locations;
    public final ReferenceEntry[] links;

    /**
     * Every table field except links must be set, or NullPointerException is thrown; absent links
     * become an empty array.
     */
    public IsoParser(ItemTable table) {
        final Integer id = table.id;
        if (id == null) throw new NullPointerException();
        this.id = id;
        final List<ItemInfoEntry> entries = table.items;
        if (entries == null) throw new NullPointerException();
        items = (ItemInfoEntry[]) BoxUtils.toArray(entries, ItemInfoEntry.class);

        final AssociationTable[] sections = table.sections;
        if (sections == null) throw new NullPointerException();
        this.sections = sections;
        final List<Object> itemValues = table.itemValues;
        if (itemValues == null) throw new NullPointerException();
        this.itemValues = BoxUtils.toArray(itemValues, Object.class);

        final List<ReferenceEntry> links = table.links;
        this.links = links != null ? (ReferenceEntry[]) BoxUtils.toArray(links, ReferenceEntry.class) : new ReferenceEntry[0];
        final ExtentBox[] locations = table.locations;
        if (locations == null) throw new NullPointerException();
        this.locations = locations;
    }

    /**
     * Throws InvalidObjectException when no info entry has this id.
     */
    public Item loadItem(int id) throws InvalidObjectException {
        final ItemInfoEntry info = (ItemInfoEntry) BoxUtils.findById(id, items);
        if (info == null) {
            throw new InvalidObjectException(androidx.activity.h_2.m("Item Not Found: id=", id));
        }
        return createItem(info);
    }

    public Item createItem(ItemInfoEntry info) throws InvalidObjectException {
        final int infoId = info.id;
        ExtentBox location = (ExtentBox) BoxUtils.findById(infoId, locations);
        // No item of any type can be built without a location entry.
        if (location == null) {
            throw new InvalidObjectException("Item has no location");
        }
        final Object[] values = loadValues(infoId);
        Item item = null;
        switch (info.itemType) {
            case 1635135537: // av01
            case 1752589105: // hvc1
                item = new ItemView(info, values, location);
                break;
            case 1735551332: { // grid
                // collect the items this one references through a dimg link
                List<Item> selected = Collections.emptyList();
                // Only the first link of that type from this item is used; the break ends the
                // scan.
                for (ReferenceEntry entry : links) {
                    if (entry.type == 1684630887 && entry.fromId == infoId) {
                        int[] ids = entry.getSortedIds();
                        selected = new ArrayList<Item>(ids.length);
                        // Referenced ids without an info entry or a location are skipped, so the
                        // list can be shorter than ids.
                        for (int subId : ids) {
                            ItemInfoEntry subInfo = (ItemInfoEntry) BoxUtils.findById(subId, items);
                            ItemView subItem = null;
                            if (subInfo != null) {
                                final int subInfoId = subInfo.id;
                                ExtentBox subLocation = (ExtentBox) BoxUtils.findById(subInfoId, locations);
                                if (subLocation != null) {
                                    subItem = new ItemView(subInfo, loadValues(subInfoId), subLocation);
                                }
                            }
                            if (subItem != null) {
                                selected.add(subItem);
                            }
                        }
                        break;
                    }
                }
                // The grid itself becomes an EmptyItem holding its own values and location.
                item = new EmptyItem(info, values, location);
                break;
            }
            default:
                item = new Item(info, values, location);
                break;
        }
        return item;
    }

    /**
     * The values associated with the item of the given id
     */
    public Object[] loadValues(int id) {
        // Association indices are 1-based positions in itemValues. For example, indices {2, 0, 9}
        // with 5 values give [itemValues[1], null, null], since 0 and out-of-range indices leave
        // their slot null.
        AssociationTable section = (AssociationTable) BoxUtils.findById(id, sections);
        if (section == null) {
            return IsoParser.EMPTY_VALUES;
        }
        int[] indices = section.getAssociations();
        // A leading 0 means the item has no values at all, while a 0 further on only nulls its own
        // slot.
        if (indices.length == 0 || indices[0] == 0) {
            return IsoParser.EMPTY_VALUES;
        }
        final Object[] values = new Object[indices.length];
        for (int i = indices.length - 1; i >= 0; i--) {
            final int index = indices[i] - 1;
            values[i] = index >= 0 && index < itemValues.length ? itemValues[index] : null;
        }
        return values;
    }


    /**
     * Built once, in the static block below.
     */
    public final static com.google.android.gms.internal.measurement.u_2 schema;

    static {
        ReaderRegistrySet root = new ReaderRegistrySet();
        // Registered under the type the reader reports itself; the other BoxReader and BoxReader2
        // instances below are added the same way.
        BoxReader skip = new BoxReader(1);
        root.register(skip.getType(), skip);
        // box - meta
        {
            // A SkipReader, so reading this box itself skips 4 bytes and yields no value.
            ReaderRegistry container = new SkipReader();
            // meta - pitm
            container.register(1885959277, new IsoFieldReader(2));
            // meta - iinf
            container.register(1768517222, new GenericSampleReader());
            BoxReader2 metaChild = new BoxReader2(4);
            container.register(metaChild.getType(), metaChild);
            // meta - iref
            container.register(1769104742, new TypeReaderFactory(root));
            // meta - iprp
            {
                ReaderRegistry iprp = new ReaderRegistry();
                BoxReader2 iprpChild = new BoxReader2(5);
                iprp.register(iprpChild.getType(), iprpChild);
                // iprp - ipco
                {
                    ReaderRegistry ipco = new ReaderRegistry();
                    BoxReader2 ipcoChild = new BoxReader2(3);
                    ipco.register(ipcoChild.getType(), ipcoChild);
                    BoxReader ipcoBox = new BoxReader(2);
                    ipco.register(ipcoBox.getType(), ipcoBox);
                    BoxReader ipcoBox2 = new BoxReader(0);
                    ipco.register(ipcoBox2.getType(), ipcoBox2);
                    // ipco - auxC
                    CountedValueReader auxC = new CountedValueReader(1, true);
                    ipco.register(1635088451, new WrappingReader(auxC, 0));
                    // ipco - irot
                    CountedValueReader irot = new CountedValueReader(0, false);
                    ipco.register(1769107316, new WrappingReader(irot, 0));
                    // ipco - any other box
                    ArrayReader other = new ArrayReader(1);
                    ipco.register(0, new WrappingReader(other, 0));
                    iprp.register(1768973167, ipco);
                }
                container.register(1768977008, iprp);
            }

            root.register(1835365473, container);
        }

        // Parsing enters through root, and every other registry here hangs below the container
        // registered on it.
        schema = new com.google.android.gms.internal.measurement.u_2(root);
    }
}
