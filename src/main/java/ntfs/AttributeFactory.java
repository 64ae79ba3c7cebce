/*
 * Builds the record type chosen by kind at construction, either from an entry read out of a buffer
 * or from an entry made for a long key, using the inherited entryFrom and entryFor.
 */
package ntfs;

import java.nio.ByteBuffer;

import index.IndexEntryReader;

/** @hide */
public final class AttributeFactory extends IndexEntryReader {
  /** 0: file entries, 1: index entries, anything else: integer keyed entries. */
  public final int kind;

  @Override public final NtfsRecord fromBuffer(ByteBuffer b) {
    switch (kind) {
      case 0: return new FileEntry(entryFrom(b));
      case 1: return new IndexEntry(entryFrom(b));
      default: return new IntegerAttribute(entryFrom(b));
    }
  }

  public AttributeFactory(int k) {
    kind = k;
  }

  /**
   * Same dispatch as fromBuffer, but the entry is made from a long through entryFor.
   */
  public final NtfsRecord fromLong(long l) {
    switch (kind) {
      case 0: return new FileEntry(entryFor(l));
      case 1: return new IndexEntry(entryFor(l));
      default: return new IntegerAttribute(entryFor(l));
    }
  }
}
