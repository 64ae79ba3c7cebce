/*
 * Holds a directory index entry: a file reference at byte 0, an optional file-name key, and flags
 * where 2 means no key and 1 adds a VCN to the printed form. It supplies upcased names for
 * collation, equality by reference, VCN and name, and a readable form. New entries are built by
 * copying an existing FileNameKey behind a 16-byte header.
 */
package ntfs;

import java.nio.ByteBuffer;

import buffers.SectorDevice;
import collation.UpcaseTable;

/** @hide */
public final class FileEntry extends NtfsRecord {
  public final static AttributeFactory FACTORY = new AttributeFactory(0);

  @Override public final Comparable readKey(final UpcaseTable k) {
    final FileNameKey fnk = key();
    return fnk == null? null : fnk.getCollatedName(k);
  }

  @Override public final boolean equals(Object o) {
    if (!(o instanceof FileEntry)) return false;
    FileEntry fe = (FileEntry) o;
    if (fe.fileReference() != fileReference() || fe.getLastVcn() != getLastVcn()) return false;
    final FileNameKey key = fe.key(), key2 = key();
    // When either entry has no key, the two are equal only if both lack one.
    if (key == null || key2 == null) return key == key2;
    return key.getName().equals(key2.getName());
  }

  @Override public final String toString() {
    StringBuilder b = new StringBuilder();
    if (hasFlag(2)) {
      // A keyless entry without flag 1 prints as the end marker.
      if (!hasFlag(1)) b.append("*END*");
    } else b.append(Long.toHexString(fileReference())).append('-').append(key().getName());
    if (hasFlag(1)) b.append("->").append(Long.toHexString(getLastVcn()));
    return b.toString();
  }

  FileEntry(ByteBuffer b) { super(b); }
  public final FileNameKey key() { return hasFlag(2)? null : new FileNameKey(this); }
  public final long fileReference() { return buffer.getLong(0); }

  public FileEntry(final long ref, final FileNameKey k, boolean big) {
    super(buildBuffer(ref, k, big));
  }

  private static ByteBuffer buildBuffer(final long ref, final FileNameKey k, boolean big) {
    // The header holds the reference, the entry length, the key length and a zero int, and the
    // total is rounded up to a multiple of 8, e.g. a 74-byte key gives 90, rounded to 96.
    final int len = k.getKeyLength(), olen = ((len + 16) + 7) & ~7;
    final ByteBuffer b = SectorDevice.allocateBuffer(olen, big);
    b.putLong(ref);
    b.putShort((short) olen);
    b.putShort((short) len);
    b.putInt(0);
    ((ByteBuffer) k.buffer).limit(k.offset + k.getKeyLength()).position(k.offset);
    b.put((ByteBuffer) k.buffer);
    return b;
  }
}
