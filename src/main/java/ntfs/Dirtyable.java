package ntfs;

/**
 * Simple interface that supports marking an object as dirty. 
 * @hide
 */
public interface Dirtyable {
  
  /**
   * Marks the object as dirty.
   */
  void markDirty(byte b);
}
