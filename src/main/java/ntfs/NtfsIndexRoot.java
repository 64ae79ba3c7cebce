/*
 * An NtfsResidentAttribute for the index-allocation attribute. When allocate finds no clusters
 * left it calls writeIndexEntry, which here adds no attribute and ignores the id. Instead it
 * clears a flag byte in the record's index root and marks the index root and any bitmap attribute
 * dirty.
 */
package ntfs;

import fat.ExtentSource;
import selection.PrefetchAware;

public final class NtfsIndexRoot extends NtfsResidentAttribute implements PrefetchAware {

    public NtfsIndexRoot(Volume volume, FileRecord cache, String name, ExtentSource source) {
        super(volume, cache, Attribute.INDEX_ALLOCATION, name, source);
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final void writeIndexEntry(short attributeId) {
        IoContext volSrc = (IoContext)source;
        FileRecord recordSrc = cache;
        IndexRoot indexRoot = (IndexRoot)recordSrc.findAttributeByType(Attribute.INDEX_ROOT, volSrc);
        // The byte sits 28 bytes past the index root header, and only a value of 1 starts the
        // change, so repeat calls do nothing.
        if (indexRoot.buffer.get(indexRoot.getHeaderSize() + 16 + 12) == 1) {
            indexRoot.buffer.put(indexRoot.getHeaderSize() + 16 + 12, (byte) 0);
            indexRoot.markDirty((byte)1);

            Attribute bitmap = recordSrc.findAttributeByType(Attribute.BITMAP, volSrc);
            if (bitmap != null) {
                recordSrc.markAttributeDirty(bitmap);
            }
        }
    }
}
