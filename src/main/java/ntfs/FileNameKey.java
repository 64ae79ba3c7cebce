/*
 * Reads a file-name attribute value at its owner's offset: flags at 56, a character count at 64,
 * and the UTF-16 name starting at 66.
 */
package ntfs;

import java.nio.ByteBuffer;

import collation.UpcaseTable;

/** @hide */
public final class FileNameKey extends TimestampView {
  public final IndexOwner owner;

  @Override public final IndexOwner getRecord() {
    return owner;
  }

  public FileNameKey(IndexOwner r) {
    super(r);
    owner = r;
  }

  public final String getName() {
    ByteBuffer b = (ByteBuffer) buffer;
    int off = 64 + offset;
    return Volume.readName(b.get(off), off + 2, b);
  }

  public final int getFlags() {
    return ((ByteBuffer) buffer).getInt(56 + offset);
  }

  /**
   * Maps each char through the page getPage returns, indexed by its low byte, and returns null for
   * a zero-length name.
   */
  public final String getCollatedName(final UpcaseTable upcase) {
    ByteBuffer b = (ByteBuffer) buffer;
    int off = offset + 64;
    int ln = 0xff & b.get(off++);
    if (ln == 0) return null;
    // Skips the byte after the length so reading starts at 66.
    off++;
    StringBuilder sb = new StringBuilder(ln);
    for (int i = off + 2 * ln; off < i; off +=2) {
      char n = b.getChar(off);
      sb.append(upcase.getPage(n)[n & 0xff]);
    }
    return sb.toString();
  }
  
  /**
   * Adds 66 fixed bytes to two bytes per character, e.g. 8 characters give 82.
   */
  public final int getKeyLength() { return (0xff & ((ByteBuffer) buffer).get(offset + 64)) * 2 + 66; }
  @Override public final String toString() { return getName(); }
}
