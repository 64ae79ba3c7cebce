/*
 * Contract for the layer that reads and writes on-disk structures: root lookup, entry creation and
 * search, cluster chains as ExtentList, cluster geometry and free space.
 */
package exfat;

import fat.AbstractFatFile;
import fat.ExtentList;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface FatStore {
  FatEntry getRoot();

  void flush() throws IOException;

  long getFreeSpace() throws IOException;

  ExtentList getAttributes(FatEntry entry);

  FatEntry createEntry(AbstractFatFile parent, int state, ByteBuffer buffer, int offset, int entryGroupCount);

  int getBytesPerCluster();

  int getTotalClusters();

  FatEntry findEntry(AbstractFatFile parent, String name);

  void writeAttributes(ExtentList newAttributes) throws IOException;
}
