/*
 * Index record keyed by the 32-bit integer at byte 20 of its buffer, built by the shared kind-2
 * factory.
 */
package ntfs;

import java.nio.ByteBuffer;

import collation.UpcaseTable;

/** @hide */
public final class IntegerAttribute extends NtfsRecord {
  public final static AttributeFactory FACTORY = new AttributeFactory(2);

  @Override public final Comparable readKey(final UpcaseTable k) {
    return buffer.getInt(20);
  }

  protected IntegerAttribute() { super(null); }

  IntegerAttribute(ByteBuffer b) { super(b); }
}
