/*
 * Hands out index entries one per call, first those held in the index root and then those of each
 * index block. Index blocks are read through a DataRunReader only when the root marks the index as
 * nonresident and the allocation bitmap has at least one set bit. A call returns null once both
 * sources are exhausted, and it closes the reader at that point; close may also be called early.
 */
package ntfs;

import java.util.BitSet;
import java.util.Iterator;
import java.util.concurrent.Callable;

/** Enumerates entries in Attribute Indexes.
 * @hide */
public final class AttributeEnumerator implements Callable, AutoCloseable {
  public Iterator iterator;
  public DataRunReader extents;

  public AttributeEnumerator(IndexTree index, IoContext pc) {
    iterator = index.root.getAttributes().iterator();
    IndexRoot root = index.root;
    // entries continue in index blocks
    boolean nonresident = root.buffer.get(root.getHeaderSize() + 16 + 12) == 1;
    if (nonresident) {
      BitSet alloc = index.getBitmap();
      if (alloc != null && alloc.cardinality() != 0) {
        extents = new DataRunReader(index, pc);
      }
    }
  }

  @Override public final void close() {
    if (extents != null) {
      extents.close();
      extents = null;
    }
  }

  @Override public final NtfsRecord call() {
    if (iterator.hasNext()) return (NtfsRecord) iterator.next();
    if (extents != null) {
      IndexBlock b = extents.call();
      if (b != null) {
        iterator = b.getAttributes().iterator();
        // Recursing means an index block with no entries moves on to the next block instead of
        // ending the walk.
        return call();
      }
      close();
    }
    return null;
  }
}
