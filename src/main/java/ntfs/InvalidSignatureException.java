/*
 * Reports a mismatched signature, showing the expected value as its four little-endian bytes read
 * as text in the default charset, and the actual value in hex.
 */
package ntfs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** @hide */
public final class InvalidSignatureException extends IOException {
  private static String describe(int expected, int actual) {
    final ByteBuffer b = ByteBuffer.allocate(4);
    b.order(ByteOrder.LITTLE_ENDIAN);
    b.putInt(expected);
    return "Expected: " + new String(b.array()) + " got: 0x" + Integer.toHexString(actual);
  }

  public InvalidSignatureException(int ex, int act) {
    super(describe(ex, act));
  }
}
