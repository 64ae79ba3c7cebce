/*
 * Parses a security descriptor starting at an offset in a buffer. The owner and group SIDs are
 * found through offsets counted from the descriptor's start. The DACL is read only when control
 * bit 0x10 is set and the SACL only when bit 4 is set, each also requiring a positive offset. A
 * second constructor builds one from given SIDs and a SACL.
 */
package ntfs;

import java.nio.ByteBuffer;

import security.Acl;
import util.BufferUtils;

/** @hide */
public final class SecurityDescriptor {
  public Acl dacl, sacl;
  public short control;
  public final byte[] owner, group;

  public SecurityDescriptor(int off, ByteBuffer b) {
    control = b.getShort(off + 2);
    owner = BufferUtils.readSid(off + b.getInt(off + 4), b);
    group = BufferUtils.readSid(off + b.getInt(off + 8), b);
    int ofdacl = b.getInt(off +  0xc);
     // An offset of zero or less leaves the ACL null even when its control bit is set.
     if (0x10 == (control & 0x10) && ofdacl > 0) dacl = new Acl(b, ofdacl + off);
     ofdacl = b.getInt(off + 0x10);
     if (4 == (control & 4) && ofdacl > 0) sacl = new Acl(b, off + ofdacl);
  }

  public SecurityDescriptor(byte[] owner, byte[] group, Acl sacl) {
    this.sacl = sacl;
    // self-relative (0x8000) with flag 4 set
    control = (short) (0x8000 | 4);
    this.owner = owner;
    this.group = group;
  }

  /**
   * Prints the SIDs, the control in hex and the SACL when present; the DACL is never printed.
   */
  @Override public final String toString() {
    StringBuilder b = new StringBuilder("User: ")
    .append(BufferUtils.sidToString(ByteBuffer.wrap(owner)))
    .append(" Group: ")
    .append(BufferUtils.sidToString(ByteBuffer.wrap(group)))
    .append(" Flags: 0x").append(Integer.toHexString(0xffff & control));
    if (sacl != null) b.append(' ').append(sacl);
    return b.toString();
  }
}
