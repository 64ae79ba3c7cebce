/*
 * Declares a record container supporting listing, total length, bulk add, insert and remove at an
 * offset, and a file membership test.
 */
package ntfs;

import java.util.List;

/** @hide */
public interface AttributeContainer {
  List getAttributes();
  long getLength();
  void addAll(List<NtfsRecord> alist);
  void insert(int offset, NtfsRecord attribute);
  NtfsRecord remove(int offset);
  boolean contains(FileRecord file);
}
