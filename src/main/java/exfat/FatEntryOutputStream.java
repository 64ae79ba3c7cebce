/*
 * Exposes the clusters of one FatEntry as a writable stream whose length is the entry's length.
 * Shrinking trims the cluster runs, and flushes and shrinks set pending flags on the entry
 * (0x20000000 each time, plus 0x40000000 for a first flush into an empty chain); close links the
 * new chain in place of the old one and then commits the entry so its directory record is
 * rewritten.
 */
package exfat;

import java.util.ArrayList;

import buffers.ClusterRunSource;
import buffers.WritableClusterSource;
import fat.ClusterRun;
import fat.ExtentList;
import selection.PrefetchAware;
import storage.file.FileLookup;

import java.io.IOException;

public final class FatEntryOutputStream extends ClusterRunSource implements WritableClusterSource, PrefetchAware {
  public final FatEntry entry;

  public FatEntryOutputStream(ExFatVolume volume, FatEntry entry2, ExtentList dataAttributes) {
    // The stream's outer bound is the volume's totalLength plus regionOffset.
    super(volume, dataAttributes.getExtents(), volume.totalLength + volume.regionOffset);
    this.entry = entry2;
    long availLength = length();
    final long len = constrainLength(availLength);
    // If constrainLength cuts the entry's length, the entry is shrunk at once.
    if (availLength != len) {
      extend(constrainLength(availLength));
    }
  }

  @Override
  public final long length() {
    return this.entry.getLength();
  }

  @Override
  public final boolean isEnabled() {
    // Only directory streams report as enabled.
    return this.entry.isDirectory();
  }

  @Override
  public final void close() throws IOException {
    ExtentList newAttrs = new ExtentList(this.clusterRuns);
    FatEntry file = this.entry;
    ExtentList oldAttrs = file.attributes;
    if (!oldAttrs.equals(newAttrs)) {
      ExFatVolume fardFatFileSystem = (ExFatVolume) this.source;
      fardFatFileSystem.linkChain(file, oldAttrs, newAttrs);
      file.setAttributes(newAttrs);
    }
    // Runs on every close, changed chain or not, since flags may have been set by flushes.
    file.commit();
  }

  @Override
  public final void extend(long limit) {
    this.entry.setSize(limit);
    // A shorter length keeps only the clusters it needs; close relinks the chain and frees the rest.
    long keep = (limit + getBlockSize() - 1) / getBlockSize();
    if (keep < ClusterRun.sumLengths(this.clusterRuns)) {
      ArrayList<ClusterRun> kept = new ArrayList<>();
      for (ClusterRun run : this.clusterRuns) {
        if (keep > 0) {
          kept.add(new ClusterRun(run.getStart(), Math.min(keep, run.getLength())));
          keep -= Math.min(keep, run.getLength());
        }
      }
      setRuns(kept.toArray(new ClusterRun[0]), getBlockSize(), false);
      this.entry.statusBits |= 0x20000000;
    }
  }

  @Override
  public final void flushTo(long offset) throws IOException {
    FatEntry file;
    ExFatVolume fileFS;
    fileFS = (ExFatVolume) this.source;
    int ordinal = fileFS.getVolume().ordinal();
    // For volume ordinals 1 to 3 the limit is the largest unsigned 32-bit value; other types have
    // no limit.
    long maxSize = ordinal != 1 && ordinal != 2 && ordinal != 3 ? Long.MAX_VALUE : 4294967295L;
    if (offset > maxSize) {
      throw new IOException("Exceeded System Max File Size");
    }
    long dataLenBeforeFlush = ClusterRun.sumLengths(this.clusterRuns);
    fileFS.listener.onFlush(this, offset);
    file = this.entry;
    int newBits = file.statusBits | 0x20000000;
    file.statusBits = newBits;
    // Length is measured before onFlush, so this flag marks a chain that was empty before the
    // flush.
    if (dataLenBeforeFlush == 0) {
      file.statusBits = newBits | 0x40000000;
    }
  }

  @Override
  public final String toString() {
    FatEntry entry2 = entry;
    return FileLookup.pathOf(entry2);
  }
}
