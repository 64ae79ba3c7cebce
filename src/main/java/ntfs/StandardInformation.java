/*
 * Timestamp view over a resident standard-information attribute, which it also reports as its
 * record.
 */
package ntfs;

/** @hide */
public final class StandardInformation extends TimestampView {
  public final ResidentAttribute attribute;

  @Override public final IndexOwner getRecord() {
    return attribute;
  }

  public StandardInformation(ResidentAttribute a) {
    super(a);
     attribute = a;
  }
}
