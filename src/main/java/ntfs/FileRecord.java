/*
 * Keeps one file record in memory: the raw buffer, its parsed attributes sorted by type, a dirty
 * level, and removed attributes whose runs are still to be released. Lookups search this record
 * first and then fall back to the extension records named by an attribute list. Adding or removing
 * attributes raises the dirty level. saveIfDirty writes the buffer as is at level 1, or at level 2
 * and above rebuilds it from the header plus every attribute; either way it then reparses. delete
 * releases runs, writes the record and recurses into its extension records.
 */
package ntfs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import buffers.ChannelAdapter;
import buffers.SectorDevice;
import encoding.TextEncodings;
import fat.CorruptionException;
import fat.Keyed;
import fat.OpenMode;
import lombok.SneakyThrows;

/** @hide */
public class FileRecord implements Dirtyable, Keyed {
  /**
   * The sequence id from buffer offset 16 sits in the top 16 bits, above Volume.recordIndex of the
   * number passed in.
   */
  public final long recordNumber;
  public final ArrayList attributes = new ArrayList(8);
  public ByteBuffer buffer;
  /**
   * Bit mask of change levels: saveIfDirty writes the buffer unchanged when it is exactly 1 and
   * rebuilds the record when it is 2 or more.
   */
  public byte dirty;
  /** Removed attributes whose runs are released on the next save. */
  public ArrayList deferred;
  /**
   * Non-null when an attribute-list attribute was parsed or saveIfDirty created one; every lookup
   * then also searches the records it loads.
   */
  public AttributeList extensions;

  /**
   * Bit value 2 of byte 22 selects an IndexedFile; with parse false the attribute list stays empty
   * until parseAttributes runs.
   */
  public static FileRecord load(long rec, ByteBuffer b, boolean parse) {
    FileRecord r;
    if ((b.get(22) & 2) == 2) r = new IndexedFile(b, rec);
    else r = new FileRecord(b, rec);
    if (parse) r.parseAttributes();
    return r;
  }

  /**
   * Gathers the extents of each MftRecord in the list and skips other entries. It calls markRuns
   * with false on them, flushes the bitmap and hands them to the cluster map. It does nothing when
   * no extents are found.
   */
  public static void flushExtraAttributes(ArrayList og, Volume volume) {
    ArrayList pack = new ArrayList();
    for (Object aa: og) {
      if (!(aa instanceof MftRecord)) continue;
      final MftRecord ma = (MftRecord) aa;
      Collections.addAll(pack, ma.getRunList().getExtents());
    }
    if (pack.isEmpty()) return;
    volume.markRuns(pack, false);
    volume.flushBitmap();
    volume.clusterMap.release(pack);
  }

  public static short alignedLength(final int rsize) {
    // The cast applies only to the sector count. The update sequence array follows the 48-byte
    // header: for size 1024, (2+1)*2+48 = 54 rounds up to 56; for size 4096 it gives 72.
    return (short) ((short) (rsize / 512 + 1) * 2 + 48 + 7 & ~7);
  }

  /**
   * Builds an empty record: signature, update sequence offset 48 with a count of sectors plus one,
   * attributes at alignedLength, used size covering that offset plus an 8-byte end marker, e.g.
   * size 1024 gives attributes at 56 and used size 64.
   */
  public static ByteBuffer allocateRecord(int size, boolean big) {
    final ByteBuffer b = SectorDevice.allocateBuffer(size, big);
    b.putInt(1162627398); // "FILE"
    b.putShort((short) 0x30); // the offset of n UInt16s array, should be 48
    b.putShort((short) ((size / 512) + 1));
    b.putShort(16, (short) 0); // sequence id 16
    b.putShort(20, alignedLength(size)); // offset to attributes 20
    b.putInt(24, alignedLength(size) + 8); // used size 24
    b.putInt(28, size); // allocated length 28
    // The -1 written at the attributes offset ends the attribute list of the new record.
    b.putInt(alignedLength(size), -1);
    return b;
  }

  /**
   * Returns false only when dirty is zero after collecting attribute flags.
   */
  public synchronized boolean saveIfDirty(Volume volume) {
    updateDirtyFlags();
    // A rebuild whose attributes would exceed the record's space first creates an attribute list,
    // so the list's write can take part below.
    if (extensions == null && dirty >= 2 && freeSpaceFor(null, volume) < 0) {
      extensions = new AttributeList(this);
    }
    // The list's write may add dirty bits, so it runs before the level is tested.
    if (extensions != null) dirty |= extensions.write(this, volume);
    if (dirty == 1) {
      // A zero long at offset 32 causes the standard-information timestamp at offset 16 to be set
      // to the current time before writing.
      if (buffer.getLong(32) == 0L) {
        getStandardInformation(volume).writeTimestamp(16, System.currentTimeMillis());
      }
      writeRecord(buffer, volume);
      // Reparses so the attribute objects view the just-written buffer.
      attributes.clear();
      parseAttributes();
      dirty = 0;
    } else if (dirty >= 2) {
      if (buffer.getLong(32) == 0L) {
        getStandardInformation(volume).writeTimestamp(16, System.currentTimeMillis());
      }
      // rebuild the whole record from its header and the current attributes
      ByteBuffer nb = SectorDevice.allocateBuffer(volume.recordSize, volume.isDirect());
      ByteBuffer rb = buffer;
      // Copies exactly the header, up to the attributes offset stored at 20, into the new buffer.
      rb.clear().limit(rb.getShort(20));
      nb.put(rb); // header stays the same
      Iterator iterator = attributes.iterator();
      while (iterator.hasNext()) {
        Attribute a = (Attribute) iterator.next();
        ByteBuffer ab = a.getBuffer();
        // Clearing resets each attribute buffer so it is copied whole, from 0 to capacity.
        ab.clear();
        nb.put(ab);
      }
      // Appends the end marker bytes and records the final position as the used size at offset 24.
      nb.put(Attribute.EMPTY.buffer.array()).putInt(24, nb.position());
      writeRecord(nb, volume);
      // Deferred runs are released only after the rebuilt record has been written.
      if (deferred != null) flushExtraAttributes(deferred, volume);
      buffer = nb;
      attributes.clear();
      parseAttributes();
      deferred = null;
      dirty = 0;
    } else return false;
    return true;
  }

  @SneakyThrows
  public final void writeRecord(ByteBuffer buf, Volume volume) {
    Volume.applyFixups(buf);
    buf.clear();
    long recordNumber = Volume.recordIndex(this.recordNumber);
    synchronized (volume.writeLock) {
      volume.channel.write(buf, recordNumber * volume.recordSize);
    }
    // the first records are also written through the data of record 1
    if (recordNumber < volume.mirrorRecords) {
      // flip sets the limit to where the first write stopped and rewinds, so the mirror write
      // sends the same bytes.
      buf.flip();
      final NtfsResidentAttribute a = volume.openAttribute(volume.readRecord(1L), Attribute.DATA, false);
      @SuppressWarnings("resource")
      final ChannelAdapter channel = new ChannelAdapter(a, OpenMode.WRITE);
      channel.write(buf, recordNumber * volume.recordSize);
      channel.close();
    }
    Volume.removeFixups(buf);
  }

  /**
   * Creates a FILE_NAME attribute sized for the name and fills it: parent reference, the same time
   * in four timestamp slots, size at 40, and attributes at 56. It then stores the name and adds
   * the attribute to this record. The name must be at most 255 characters, because its count is
   * stored in one byte.
   */
  public final FileNameKey addFileName(long parent, String name, int fileAttributes,
      long time, long size) {
    final ResidentAttribute attribute = ResidentAttribute.create(Attribute.FILE_NAME, null,
        allocateAttributeId(), name.length() * 2 + 66);
    final FileNameKey key = new FileNameKey(attribute);
    ((ByteBuffer) key.buffer).putLong(key.offset, parent);
    // milliseconds since 1970 to 100ns units since 1601
    final long fileTime = (time + 11644473600000L) * 10000L;
    ((ByteBuffer) key.buffer).putLong(key.offset + 8, fileTime);
    ((ByteBuffer) key.buffer).putLong(key.offset + 16, fileTime);
    ((ByteBuffer) key.buffer).putLong(key.offset + 24, fileTime);
    ((ByteBuffer) key.buffer).putLong(key.offset + 32, fileTime);
    ((ByteBuffer) key.buffer).putLong(key.offset + 40, size);
    ((ByteBuffer) key.buffer).putInt(key.offset + 56, fileAttributes);
    // The name is written only when the fresh buffer does not already read back as it;
    // ensureCapacity may return a new buffer, so the key is repointed before writing.
    if (!name.equals(key.getName())) {
      key.buffer = attribute.ensureCapacity(name.length() * 2 + 66);
      final byte[] bytes = name.getBytes(TextEncodings.UTF_16LE);
      ((ByteBuffer) key.buffer).position(key.offset + 64);
      ((ByteBuffer) key.buffer).put((byte) name.length());
      ((ByteBuffer) key.buffer).put((byte) 0);
      ((ByteBuffer) key.buffer).put(bytes);
      attribute.markDirty((byte) 1);
    }
    addAttribute(attribute);
    return key;
  }

  /** Clears flag bit 1 of the record, releases the runs of its attributes, writes it and adds
   * the numbers of this and its extension records to freed. */
  public final synchronized void delete(ArrayList freed, Volume volume) {
    buffer.putShort(22, (short) (buffer.getShort(22) & ~1));
    // Attributes removed earlier are released together with the current ones.
    if (deferred == null) {
      flushExtraAttributes(attributes, volume);
    } else {
      deferred.addAll(attributes);
      flushExtraAttributes(deferred, volume);
    }
    attributes.clear();
    writeRecord(buffer, volume);
    dirty = 0;
    // The number added carries the sequence id in its top bits.
    freed.add(Long.valueOf(recordNumber));
    if (extensions != null) {
      for (Object r : extensions.records) {
        ((FileRecord) r).delete(freed, volume);
      }
      extensions = null;
    }
  }

  @Override public final void markDirty(byte b) { dirty |= b; }

  /**
   * Only reports a record dropped while still dirty; nothing is written.
   */
  @Override public final void finalize() throws Throwable {
    super.finalize();
    if (dirty != 0) {
      System.out.println("FileRecord finalized without write: " + Long.toHexString(recordNumber)
      + ' ' + attributes + ' ' + dirty);
    }
  }

  /** Removes the attribute from this record; unless its flag 2 is set, its runs are released
   * on the next save.
   * @param attribute the attribute to remove
   */
  public synchronized final void markAttributeDirty(final Attribute attribute) {
    // Deferral follows only when removeAttribute reports a removal; with an attribute list present
    // it always does.
    if (removeAttribute(attribute) && (attribute.flags & 2) != 2) {
      ArrayList full;
      synchronized (this) {
        full = deferred;
        if (full == null) deferred = full = new ArrayList(4);
        full.add(attribute);
      }
    }
  }

  /**
   * ORs the flags of each attribute into dirty and returns the result; no bits are cleared here.
   */
  public final byte updateDirtyFlags() {
    for (final Iterator i = attributes.iterator(); i.hasNext(); ) {
      dirty |= ((Attribute) i.next()).getFlags();
    }
    return dirty;
  }

  /**
   * Returns the counter stored at offset 40 and moves it past ids used by attributes, e.g. a
   * counter of 5 with ids 6 and 7 taken returns 5 and stores 8.
   */
  public final synchronized short allocateAttributeId() {
    final short a = buffer.getShort(40);
    int idx = (0xffff & a) + 1;
    if (idx == -1) idx = 1;
    // skip ids already taken by an attribute of this record
    while (true) {
      boolean free = true;
      for (Object o: attributes) {
        if (((Attribute) o).getId() == (short) idx) {
          free = false;
          break;
        }
      }
      if (free) break;
      // Wraps within 16 bits.
      idx = (idx + 1) & 0xffff;
    }
    buffer.putShort(40, (short) idx);
    return a;
  }

  /**
   * Keeps only the low 32 bits, dropping the sequence id.
   */
  @Override public final int hashCode() { return (int) recordNumber; }

  public FileRecord(ByteBuffer buf, long recordNumber) {
    this.buffer = buf;
    this.recordNumber = ((long) buf.getShort(16) & 0xffffFFFFL) << 48
        | Volume.recordIndex(recordNumber);
  }

  /** @param type the type to lookup
   * @param pc the context to use if attributes are out of this record
   * @return a single attribute with that type
   * @throws {@link CorruptionException} if attribute is not found */
  @SneakyThrows
  public final synchronized Attribute getRequiredAttribute
   (final int type, final String name, final IoContext pc) {
    // Searches this record and then any extension records.
    final Attribute a = findNamedAttributeLoading(type, name, pc);
    if (a == null) {
      throw new CorruptionException("Required Attribute Not Found: 0x"
      + Integer.toHexString(type) + " Name: " + name);
    }
    return a;
  }

  public final synchronized Attribute findAttribute(final int type) {
    Iterator iterator = attributes.iterator();
    while (iterator.hasNext()) {
      final Attribute a = (Attribute) iterator.next();
      if (a.type == type) return a;
      if (a.type > type) break; // attributes are sorted by type
    }
    return null;
  }

  /**
   * Loads the extension records only when this record lacks the type, then returns the first match
   * in list order.
   */
  public final synchronized Attribute findAttributeByType(final int a, final IoContext pc) {
    Attribute o = findAttribute(a);
    if (o != null || extensions == null) return o;
    extensions.load(this, pc);
    Iterator iterator = extensions.records.iterator();
    while (iterator.hasNext()) {
      o = ((FileRecord) iterator.next()).findAttribute(a);
      if (o != null) return o;
    }
    return null;
  }

  public final synchronized Attribute findNamedAttribute(final int type, final String named) {
    Iterator iterator = attributes.iterator();
    while (iterator.hasNext()) {
      final Attribute a = (Attribute) iterator.next();
      // Names are compared with ==, so null selects unnamed attributes and a name matches only the
      // same String object that getName returns.
      if (a.type == type && a.getName() == named) return a;
      if (a.type > type) break;
    }
    return null;
  }

  public final synchronized Attribute findNamedAttributeLoading
  (final int type, final String named, final IoContext pc) {
    Attribute o = findNamedAttribute(type, named);
    if (o != null || extensions == null) return o;
    extensions.load(this, pc);
    final Iterator iterator = extensions.records.iterator();
    while (iterator.hasNext()) {
      final FileRecord r = (FileRecord) iterator.next();
      o = r.findNamedAttribute(type, named);
      if (o != null) return o;
    }
    return null;
  }

  public final synchronized ArrayList findAllNamedAttributes(
      int type, String named, IoContext pc) {
    final ArrayList list = new ArrayList(2);
    collectNamedAttributes(type, named, list, pc);
    return list;
  }

  /**
   * Appends matches from this record, then recurses into each extension record, so results follow
   * record order.
   */
  public final void collectNamedAttributes(int type, final String named,
        final ArrayList list, final IoContext pc) {
    final Iterator iterator = attributes.iterator();
    while (iterator.hasNext()) {
      final Attribute a = (Attribute) iterator.next();
      if (a.type == type && a.getName() == named) list.add(a);
      else if (a.type > type) break;
    }
    if (extensions != null) {
      extensions.load(this, pc);
      final Iterator iter = extensions.records.iterator();
      while (iter.hasNext()) {
        ((FileRecord) iter.next()).collectNamedAttributes(type, named, list, pc);
      }
    }
  }

  /**
   * Requires exactly one DATA attribute with a null name across the record and its extensions. A
   * resident one reports its value size and an MftRecord reports its total length.
   */
  public final long getDataSize(final Volume volume) throws IOException {
    final ArrayList alist = findAllNamedAttributes(Attribute.DATA, null, volume);
    if (alist.size() != 1) throw new CorruptionException("Expected a 1 DATA attribute, got "
     + alist.size());
    final Attribute a = (Attribute) alist.get(0);
    if (a instanceof ResidentAttribute) return ((ResidentAttribute) a).getDataSize();
    if (a instanceof MftRecord) return ((MftRecord) a).getTotalLength();
    throw new IOException("Unknown Attribute type");
  }

  /**
   * Wraps the STANDARD_INFORMATION attribute, found here or in an extension record, in a timestamp
   * view; the attribute is cast to resident.
   */
  public final synchronized StandardInformation getStandardInformation(final Volume volume) {
    ResidentAttribute a = (ResidentAttribute)
        findAttributeByType(Attribute.STANDARD_INFORMATION, volume);
    a.getDataSize();
    return new StandardInformation(a);
  }

  @Override public final String toString() { return attributes.toString(); }

  @SneakyThrows
  public final void parseAttributes() {
    final int end = buffer.getShort(20/*attribute offset*/);
    int offset = 0;
    try {
      buffer.position(end);
      // Reset first so a record without a list attribute ends with none.
      extensions = null;
      Attribute a;
      do {
        a = Attribute.read(buffer);
        if (a == Attribute.EMPTY) break;
        attributes.add(a);
        if (a.type == Attribute.ATTRIBUTE_LIST) extensions = new AttributeList(recordNumber);
        offset += a.getBuffer().capacity();
        buffer.position(end + offset);
      } while (true);
    } catch (final IllegalArgumentException e) {
      throw new CorruptionException(e);
    }
  }

  public final synchronized ArrayList getFileNameAttributes(final Volume volume) {
    return findAllNamedAttributes(Attribute.FILE_NAME, null, volume);
  }

  /**
   * Subtracts each attribute's capacity from the volume's attribute space, leaving out resident so
   * its own room counts as available; a negative result means the attributes do not fit, e.g. 900
   * bytes of space with 1000 used gives -100.
   */
  public final synchronized int freeSpaceFor(final Attribute resident, final Volume volume) {
    int len = volume.attributeSpace;
    Iterator iterator = attributes.iterator();
    while (iterator.hasNext()) {
      Attribute e = (Attribute) iterator.next();
      if (e != resident) len -= e.getBuffer().capacity();
    }
    return len;
  }

  /**
   * Keeps attributes sorted by type and raises dirty to the rebuild level. When a list exists, it
   * also adds a sorted list entry for anything but the list itself.
   */
  public final synchronized void addAttribute(final Attribute a) {
    attributes.add(a);
    Collections.sort(attributes, Attribute.TYPE_COMPARATOR);
    markDirty((byte) 2);
    if (extensions != null && a.type != Attribute.ATTRIBUTE_LIST) {
      AttributeListEntry lk = new AttributeListEntry(a, this);
      extensions.entries.add(lk);
      extensions.dirty = 2;
      Collections.sort(extensions.entries);
    }
  }

  /**
   * Without a list, removes the attribute here and reports whether it was present, marking dirty
   * either way; otherwise it delegates to the list and reports true.
   */
  public final boolean removeAttribute(final Attribute attribute) {
    if (extensions == null || attribute.type == Attribute.ATTRIBUTE_LIST) {
      markDirty((byte) 2);
      return attributes.remove(attribute);
    } else {
      extensions.removeAttribute(attribute, this);
      return true;
    }
  }

  /**
   * Maps each FILE_NAME key whose 8-byte parent reference at offset 0 equals pIndex to its
   * attribute; every FILE_NAME attribute is cast to resident.
   */
  public final HashMap indexKeysByParent(long pIndex, Volume volume) {
    final Iterator iterator = findAllNamedAttributes(Attribute.FILE_NAME, null, volume).iterator();
    final HashMap keys2attrs = new HashMap();
    while (iterator.hasNext()) {
      Attribute attribute = (Attribute) iterator.next();
      final FileNameKey key = new FileNameKey((ResidentAttribute) attribute);
      if (((ByteBuffer) key.buffer).getLong(key.offset) == pIndex) keys2attrs.put(key, attribute);
    }
    return keys2attrs;
  }

  @Override public final Object getKey() {
    return this;
  }
}
