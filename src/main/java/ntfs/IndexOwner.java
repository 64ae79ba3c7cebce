/*
 * Marks an owner that can be dirtied and have timestamp views attached to it.
 */
package ntfs;

/** @hide */
public interface IndexOwner extends Dirtyable {
  void attach(TimestampView key);
}
