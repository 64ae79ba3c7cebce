/*
 * Holds a 16-byte id as four ints read from a buffer, ordered word by word as unsigned values and
 * printed as 32 hex digits.
 */
package ntfs;

import java.nio.ByteBuffer;

/** @hide */
public final class ObjectId implements Comparable {
  public final int[] words = new int[4];
  public ObjectId(int off, ByteBuffer b) {
    for (int i = 0; i < words.length; ++i) words[i] = b.getInt(off + i * 4);
  }

  @Override public final int compareTo(Object o) {
    ObjectId b = (ObjectId) o;
    int order = 0;
    for (int i = 0; (order == 0) && (i < 4); ++i) {
      // Adding MIN_VALUE flips the sign bit, so a signed compare gives unsigned order, e.g.
      // 0xFFFFFFFF sorts above 1.
      order = Integer.compare(words[i] + Integer.MIN_VALUE,
                              b.words[i] + Integer.MIN_VALUE);
    }
    return order;
  }

  @Override public final String toString() {
    StringBuilder b = new StringBuilder(32).append("0x");
    for (int i: words) {
      String s = Integer.toHexString(i);
      // Left-pads each word with zeros to 8 digits.
      if (s.length() < 8) s = "0000000".substring(0, 8 - s.length()) + s;
      b.append(s);
    }
    return b.toString();
  }
}
