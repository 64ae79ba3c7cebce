/*
 * Maintains a B-tree of index entries whose root lives in an index root attribute and whose other
 * nodes are fixed-size allocation blocks tracked by a bitmap. findPath descends by binary search,
 * reading child blocks through a channel and caching them by block index. insertEntry and
 * removeEntry edit the reached node, then splitNode pushes a middle entry up from an overflowing
 * node and rebalance merges or borrows from siblings of a sparse one. flushBlocks writes cached
 * blocks, drops freed ones and truncates the allocation.
 */
package ntfs;

import app.log.SparseArray2;
import collation.UpcaseTable;
import buffers.ChannelAdapter;
import buffers.SectorDevice;
import fat.CorruptionException;
import fat.ExtentSource;
import fat.OpenMode;
import compare.KeyComparator;
import index.IndexPath;
import lombok.SneakyThrows;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

public final class IndexTree {

    public final FileRecord attributes;
    public IndexRoot root;
    public MftRecord allocation;
    public ResidentAttribute bitmapAttr;
    public BitSet bitmapBits;
    /**
     * Keyed by block index, which is the VCN divided by the per-block factor, truncated to short;
     * created by the first cacheBlock call.
     */
    public SparseArray2<IndexBlock> blockCache;

    public IndexTree(FileRecord attrs, String indexName, Volume volume) {
        this.attributes = attrs;
        init(indexName, volume);
    }

    /**
     * Writes, at the current position, the entry offset relative to that position, a used size of
     * that offset plus 16, and the given allocated size, then an entry header at pos. With the
     * header at 24 and pos at 64, this writes 40 and 56.
     */
    public static void initNodeHeader(final int pos, final int offset, final ByteBuffer wVcnBit) {
        int attr = pos - wVcnBit.position();
        wVcnBit.putInt(attr);
        wVcnBit.putInt(attr + 16);
        wVcnBit.putInt(offset);
        wVcnBit.position(pos);
        NtfsRecord.writeHeader(wVcnBit, 0x8000000000000000L);
    }

    public static void setBitmapBit(ResidentAttribute bitmap, BitSet old, int bit, boolean alloc) {

        if (alloc) {
            old.set(bit);
        } else {
            old.clear(bit);
        }

        // toByteArray omits trailing zero bytes, so clearing the highest set bit shortens the
        // array and the zero fill below overwrites the stale byte.
        byte[] arr = old.toByteArray();

        ByteBuffer staticContent;

        // Growth rounds up to a multiple of 8, so 9 bytes become 16; otherwise the existing buffer
        // is reused and marked dirty with bit 1.
        if (arr.length > bitmap.getDataSize()) {
            int aligned = (arr.length + 7) & ~7;
            staticContent = bitmap.ensureCapacity(aligned);
        } else {
            staticContent = bitmap.getBuffer();
            bitmap.markDirty((byte) 1);
        }

        staticContent.position(bitmap.getHeaderSize()).put(arr);

        while (staticContent.hasRemaining()) {
            staticContent.put((byte) 0);
        }
    }

    public static int totalEntrySize(List<NtfsRecord> entries) {
        int size = 0;
        for (NtfsRecord mftReference : entries) {
            // Entry lengths are read unsigned from offset 8, so a length up to 65535 is never
            // negative.
            size += (mftReference.buffer.getShort(8) & 0xFFFF);
        }
        return size;
    }

    public static Comparable entryKey(NtfsRecord target, IoContext access) throws CorruptionException {

        Volume volume = (Volume) access;
        UpcaseTable upcase = volume.upcase;

        // entries flagged 2 carry no key
        Comparable entryKey = target.key == null ?
                (target.hasFlag(2) ? null :
                        (target.key = target.readKey(upcase))) :
                target.key;

        if (entryKey == null) {
            throw new CorruptionException("Null EntryKey: " + target);
        }

        return entryKey;
    }

    /**
     * Returns the sibling at coverage only when both nodes' entries plus the separator direction
     * fit in LastVBN's space after its headers, otherwise null; the read block is cached either
     * way.
     */
    public IndexBlock loadSibling(IndexBlock LastVBN, long coverage, NtfsRecord direction, IoContext access) throws IOException {

        try (FileChannel channel = openIndexChannel(access)) {
            IndexBlock sibling = readBlock(coverage, channel, access);
            int OldSpace = totalEntrySize(LastVBN.getAttributes());
            int NewSpace = totalEntrySize(sibling.getAttributes());
            boolean fits = NewSpace + OldSpace + (direction.buffer.getShort(8) & 0xFFFF) <= LastVBN.buffer.capacity() - (24 + LastVBN.buffer.getInt(24));
            return fits ? sibling : null;
        }
    }

    public void freeBlock(IndexBlock idx) {

        long vcn = idx.getLength();
        // Converts the VCN to a block index as findPath does; the block keeps one entry, so a
        // later flush still writes it, and its cleared bit lets splitNode reuse it.
        int offset = vcn == -1L ? -1 : (int) (vcn / root.buffer.get(root.getHeaderSize() + 12));
        NtfsRecord replacement = root.getCollation().fromLong(0x8000000000000000L);
        idx.addAll(Collections.singletonList(replacement));
        setBitmapBit(bitmapAttr, getBitmap(), offset, false);
    }

    public void rebalance(IndexPath path, IoContext access) throws IOException {

        if (path.getNode() instanceof IndexRoot) {
            return;
        }

        IndexBlock thisNode = (IndexBlock) path.getNode();
        AttributeContainer parent = null;
        boolean dirty = false;
        int parentPos = -1;
        int size = path.nodes.size();

        if (size > 1) {
            parent = path.nodes.get(size - 2).node;
        }

        if (parent == null) {
            throw new CorruptionException("Parent Source is null");
        }

        long vcn = thisNode.getLength();
        List<NtfsRecord> sibList = parent.getAttributes();
        // Finds the parent entry whose child VCN equals this block's VCN; parentPos stays -1 if
        // none matches.
        for (int a = 0; a < sibList.size(); a++) {
            if (sibList.get(a).getLastVcn() == vcn) {
                parentPos = a;
                break;
            }
        }

        List<NtfsRecord> content = thisNode.getAttributes();
        // A block left with a single entry is folded away: the parent entry takes over that
        // entry's child pointer.
        if (content.size() == 1) {
            if (parentPos != -1) {
                ((NtfsRecord) parent.getAttributes().get(parentPos)).setLastVcn(content.get(0).getLastVcn());
            }
            freeBlock(thisNode);
            return;
        }

        if (parentPos == -1) {
            throw new CorruptionException("Could not find parent entry");
        }

        // Stops when entries fill more than half the space after the headers: a 4096-byte block
        // with entry offset 40 has 4032 bytes, so 2017 or more bytes keep it.
        boolean usageOK = ((thisNode.buffer.capacity() - (24 + thisNode.buffer.getInt(24))) / 2) < totalEntrySize(thisNode.getAttributes());

        if (usageOK) {
            return;
        }

        if (parentPos != 0) {
            NtfsRecord prev = sibList.get(parentPos - 1);
            if (prev.hasFlag(1)) {
                // Merges with the left sibling: its entries minus the last, then prev re-pointed
                // at that last entry's child, then this block's entries; the left block is freed.
                IndexBlock LastVBN = loadSibling(thisNode, prev.getLastVcn(), prev, access);
                if (LastVBN != null) {
                    List<NtfsRecord> start = new ArrayList<>(LastVBN.getAttributes());
                    NtfsRecord replacement = start.remove(start.size() - 1);
                    start.add(prev);
                    prev.setLastVcn(replacement.getLastVcn());
                    start.addAll(thisNode.getAttributes());
                    parent.remove(parentPos - 1);
                    thisNode.addAll(start);
                    freeBlock(LastVBN);
                    dirty = true;
                }
            } else {
                // When prev has no child, it moves from the parent to the front of this block.
                parent.remove(parentPos - 1);
                thisNode.insert(0, prev);
                dirty = true;
            }
        }

        if (!dirty) {
            sibList = parent.getAttributes();
            if (parentPos + 1 != sibList.size()) {
                NtfsRecord next = sibList.get(parentPos + 1);
                if (next.hasFlag(1)) {
                    NtfsRecord thisEntry = sibList.get(parentPos);
                    // Merges into the right sibling instead: this block's entries minus the last,
                    // the separator re-pointed at that entry's child, then the right entries; next
                    // still leads there.
                    IndexBlock irNext = loadSibling(thisNode, next.getLastVcn(), thisEntry, access);
                    if (irNext != null) {
                        List<NtfsRecord> start = new ArrayList<>(thisNode.getAttributes());
                        NtfsRecord replacement = start.remove(start.size() - 1);
                        parent.remove(parentPos);
                        start.add(thisEntry);
                        thisEntry.setLastVcn(replacement.getLastVcn());
                        start.addAll(irNext.getAttributes());
                        irNext.addAll(start);
                        freeBlock(thisNode);
                        dirty = true;
                    }
                } else {
                    // The separator drops into this block before its last entry, next inherits the
                    // separator's pointer to this block, and the separator's own pointer becomes
                    // Long.MIN_VALUE.
                    NtfsRecord thisEntry = parent.remove(parentPos);
                    next.setLastVcn(thisEntry.getLastVcn());
                    thisEntry.setLastVcn(Long.MIN_VALUE);
                    thisNode.insert(thisNode.getAttributes().size() - 1, thisEntry);
                    dirty = true;
                }
            }
        }

        if (dirty) {
            // The parent lost an entry, so it is checked in turn; the recursion ends at the root.
            IndexPath parentPath = new IndexPath(new ArrayList<>(path.nodes.subList(0, path.nodes.size() - 1)));
            rebalance(parentPath, access);
        }
    }

    /**
     * IOException from the channel is rethrown unchecked even though no throws clause declares it.
     */
    @SneakyThrows
    public IndexBlock readBlock(final long vcn, final FileChannel ch, final IoContext access) {

        // A VCN counts clusters, or 512-byte units when a cluster is larger than an index block.
        int bpc = ((Volume) access).indexBufferSize / root.buffer.get(root.getHeaderSize() + 12);
        ByteBuffer buf = SectorDevice.allocateBuffer(((Volume) access).indexBufferSize, root.buffer.isDirect());
        // The offset is bytes per VCN unit times the VCN: 4096-byte blocks with a factor of 8 give
        // a bpc of 512, so VCN 24 starts at 12288 and gets cache key 3.
        ch.position(bpc * vcn);
        ch.read(buf);
        buf.flip();
        // If a block is already cached under the key, cacheBlock returns it and drops this one, so
        // unflushed edits survive a reread.
        IndexBlock out = new IndexBlock(root.getCollation(), buf);
        // Blocks are cached by their index in the allocation, as findPath and flushBlocks use it.
        return cacheBlock(bpc * vcn / ((Volume) access).indexBufferSize, out);
    }

    public FileChannel openIndexChannel(IoContext access) {
        // The channel spans every INDEX_ALLOCATION attribute that carries the root's name; callers
        // close it.
        ArrayList list = attributes.findAllNamedAttributes(Attribute.INDEX_ALLOCATION, root.getName(), access);
        return ((Volume) access).openChannel(list);
    }

    public BitSet getBitmap() {

        // Null when the index has no bitmap attribute; otherwise parses from the header to full
        // capacity once, since clear resets the limit.
        if (bitmapBits == null) {
            if (bitmapAttr == null) {
                return null;
            }

            ByteBuffer rwBitmap = bitmapAttr.getBuffer();
            rwBitmap.clear();
            rwBitmap.position(bitmapAttr.getHeaderSize());
            bitmapBits = BitSet.valueOf(rwBitmap);
        }

        return bitmapBits;
    }

    public void init(String indexName, Volume volume) {

        root = (IndexRoot) attributes.getRequiredAttribute(Attribute.INDEX_ROOT, indexName, volume);

        // root flag byte 1: the index has allocation blocks
        if (root.buffer.get(root.getHeaderSize() + 16 + 12) == 1) {
            // The bitmap and allocation are looked up under the root's own name and stay null for
            // an index held entirely in the root.
            indexName = root.getName();
            bitmapAttr = (ResidentAttribute) attributes.getRequiredAttribute(Attribute.BITMAP, indexName, volume);
            allocation = (MftRecord) attributes.getRequiredAttribute(Attribute.INDEX_ALLOCATION, indexName, volume);
        }
    }

    /**
     * Returns the removed entry, or null when the key is absent. An entry with a child is replaced
     * by its predecessor, the largest entry in the rightmost leaf under that child, which takes
     * over the child pointer.
     */
    public NtfsRecord removeEntry(final Comparable key, final IoContext access) throws IOException {

        IndexPath path = findPath(key, access);

        if (!path.isFound()) {
            return null;
        }

        AttributeContainer node = path.getNode();
        NtfsRecord thisEntry = node.remove(path.getPosition());

        if (thisEntry.hasFlag(1)) {

            long vcn = thisEntry.getLastVcn();

            try (FileChannel channel = openIndexChannel(access)) {

                IndexPath ls;
                NtfsRecord lastEntry;

                IndexBlock idx;
                ls = new IndexPath(new ArrayList<>(path.nodes));
                long predecessorVcn = vcn;
                // Follows each block's last entry down while it has a child, recording the path,
                // to reach the rightmost leaf of the left subtree.
                do {
                    idx = readBlock(predecessorVcn, channel, access);
                    List<NtfsRecord> list = idx.getAttributes();
                    int last = list.size() - 1;
                    lastEntry = list.get(last);
                    if (!lastEntry.hasFlag(1)) {
                        break;
                    }
                    ls.add(idx, last);
                    predecessorVcn = lastEntry.getLastVcn();
                } while (true);

                int last = idx.getAttributes().size() - 1;
                ls.add(idx, last - 1);

                NtfsRecord newRoot = idx.remove(last - 1);

                // If the predecessor has a child, the leftmost leaf under it is found, and that
                // leaf's first entry gets vcn.
                if (newRoot.hasFlag(1)) {
                    IndexPath mp = new IndexPath(new ArrayList<>(ls.nodes));
                    long childVcn = newRoot.getLastVcn();
                    do {
                        idx = readBlock(childVcn, channel, access);
                        lastEntry = idx.getAttributes().get(0);
                        mp.add(idx, 0);
                        if (!lastEntry.hasFlag(1)) {
                            break;
                        }
                        childVcn = lastEntry.getLastVcn();
                    } while (true);
                    lastEntry.setLastVcn(vcn);
                    node.insert(path.getPosition(), newRoot);
                    if (mp.getNode().contains(attributes)) {
                        splitNode(mp, access);
                    }
                } else {
                    newRoot.setLastVcn(vcn);
                    node.insert(path.getPosition(), newRoot);
                }

                // The leaf is rebalanced first; the node may then overflow because the
                // predecessor's length can differ from the removed entry's.
                rebalance(ls, access);

                if (node.contains(attributes)) {
                    splitNode(path, access);
                }
            }
        } else {
            rebalance(path, access);
        }

        return thisEntry;
    }

    @SneakyThrows
    public IndexPath findPath(Comparable entry, IoContext access) {

        Volume volume = (Volume) access;
        // splitNode builds the same comparator, so both agree on positions.
        KeyComparator c = new KeyComparator(3, volume.upcase);

        IndexPath path = new IndexPath(1);
        AttributeContainer node = root;
        List<NtfsRecord> content = root.getAttributes();
        FileChannel ch = null;

        while (true) {

            // A hit stops the walk; a miss gives -index-1, the first larger entry, whose child is
            // descended into if it has one. The final slot keeps the negative value that
            // insertEntry decodes.
            int index = Collections.binarySearch(content, entry, c);
            path.add(node, index);

            if (index >= 0) {
                break;
            } else {
                NtfsRecord thisEntry = content.get(-index - 1);

                // flag 1: the entry points to a child block
                if (thisEntry.hasFlag(1)) {
                    long vcn = thisEntry.getLastVcn();
                    if (blockCache != null) {
                        // The cache is tried first; the channel opens only on the first miss, and
                        // only if an allocation exists.
                        int blockIndex = vcn == -1L ? -1 : (int) (vcn / root.buffer.get(root.getHeaderSize() + 12));
                        node = blockCache.get((short) blockIndex);
                    } else {
                        node = null;
                    }
                    if (node == null) {
                        if (ch == null) {
                            if (allocation == null) {
                                throw new CorruptionException("Child node with no IndexAllocation");
                            }
                            ch = openIndexChannel(access);
                        }
                        node = readBlock(vcn, ch, access);
                    }
                    content = node.getAttributes();
                } else {
                    break;
                }
            }
        }

        if (ch != null) {
            ch.close();
        }

        return path;
    }

    public void insertEntry(final FileEntry target, final IoContext access) throws IOException {
        // Rejects a duplicate key, inserts at the decoded insertion point of the reached leaf,
        // then lets splitNode handle any overflow.
        Comparable key = entryKey(target, access);

        IndexPath path = findPath(key, access);

        if (path.isFound()) {
            throw new IOException("Entry already in Index " + target);
        } else {
            AttributeContainer node = path.getNode();
            int position = -path.getPosition() - 1;
            node.insert(position, target);
        }

        splitNode(path, access);
    }

    /**
     * Splits the node at the end of the path when it overflows, moving the
     * upper half into a free index block and the middle entry into the parent.
     */
    public void splitNode(IndexPath path, IoContext access) throws IOException {

        AttributeContainer node = path.getNode();

        if (node.contains(attributes)) {

            IndexBlock last;

            // root flag byte 1: the index has allocation blocks
            boolean hasVBN = root.buffer.get(root.getHeaderSize() + 16 + 12) == 1;

            // On the first overflow of a root-only index, this sets the root flag and adds an
            // allocation attribute and an 8-byte bitmap under the root's name.
            if (!hasVBN) {

                String indexName = root.getName();

                root.buffer.put(root.getHeaderSize() + 16 + 12, (byte) 1);
                root.markDirty((byte) 1);

                allocation = MftRecord.createDefault(Attribute.INDEX_ALLOCATION, indexName, attributes.allocateAttributeId());
                attributes.addAttribute(allocation);

                ByteBuffer qIndexBits = SectorDevice.allocateBuffer(8, false);

                ByteBuffer bitmapBuffer = ResidentAttribute.build(Attribute.BITMAP, indexName, attributes.allocateAttributeId(), qIndexBits.remaining());
                bitmapBuffer.position(bitmapBuffer.getShort(20));
                bitmapBuffer.put(qIndexBits);
                if (Attribute.BITMAP == Attribute.INDEX_ROOT) {
                    bitmapAttr = new IndexRoot(Attribute.BITMAP, bitmapBuffer);
                } else {
                    bitmapAttr = new ResidentAttribute(Attribute.BITMAP, bitmapBuffer);
                }
                bitmapAttr.markDirty((byte) 2);
                attributes.addAttribute(bitmapAttr);
            }

            BitSet rBITS = getBitmap();
            AttributeFactory cl = root.getCollation();
            // The lowest clear bit picks the block, so a freed block is reused before the
            // allocation grows.
            int lastVBN = rBITS.nextClearBit(0);

            if (blockCache != null) {
                // lastVBN is already a block index, not a VCN
                last = blockCache.get((short) lastVBN);
            } else {
                last = null;
            }

            if (last == null) {

                Volume volume = (Volume) access;

                int bufferSize = volume.indexBufferSize;

                // The VCN is the per-block factor times the block index, so a factor of 1 and
                // index 3 give VCN 3.
                last = new IndexBlock(root.getCollation(), bufferSize, root.buffer.get(root.getHeaderSize() + 12) * (long) lastVBN, root.buffer.isDirect());

                long endOffset = (1L + lastVBN) * bufferSize;
                long maxSize = allocation.buffer.getLong(40);

                // A block ending past the size at offset 40 of the allocation attribute is written
                // at once through a write stream; index 3 with 4096-byte blocks ends at 16384.
                if (endOffset > maxSize) {

                    String indexName = root.getName();
                    ExtentSource mergeSource = CompositeDataStream.merge(attributes.findAllNamedAttributes(Attribute.INDEX_ALLOCATION, indexName, access));
                    NtfsIndexRoot source = new NtfsIndexRoot(volume, attributes, indexName, mergeSource);

                    ChannelAdapter ch = new ChannelAdapter(source, OpenMode.WRITE);
                    ch.position(bufferSize * lastVBN);
                    last.write(ch);
                    ch.close();
                }

                last = cacheBlock(lastVBN, last);

            }

            setBitmapBit(bitmapAttr, rBITS, lastVBN, true);

            // On root overflow, every root entry moves to the new block and the root keeps one
            // entry pointing there, adding a tree level, so no further split is needed.
            if (node == root) {
                last.addAll(node.getAttributes());
                NtfsRecord firstNode = cl.fromLong(last.getLength());
                ArrayList<NtfsRecord> key = new ArrayList<>(1);
                key.add(firstNode);
                node.addAll(key);
                return;
            }

            List<NtfsRecord> thisList = new ArrayList<>(node.getAttributes());
            // Splits around the middle: with 7 entries, indices 0 to 2 stay, 3 goes up, and 4 to
            // 6, including the last, move to the new block.
            int attr = thisList.size() / 2;
            List<NtfsRecord> sublist = thisList.subList(attr + 1, thisList.size());
            List<NtfsRecord> rightSide = new ArrayList<>(sublist);

            sublist.clear();
            NtfsRecord mid = thisList.remove(attr);

            last.addAll(rightSide);

            // Locate the parent Node

            List<NodeSlot> nodes = path.nodes;
            IndexPath parentPath = new IndexPath(new ArrayList<>(nodes.subList(0, nodes.size() - 1)));
            AttributeContainer parentNode = parentPath.getNode();

            List<NtfsRecord> parentList = parentNode.getAttributes();
            // mid is absent from the parent, so the negated search result is its insertion point;
            // the following entry, which led to this node, now leads to the new block.
            int index = -Collections.binarySearch(parentList, entryKey(mid, access), new KeyComparator(3, ((Volume) access).upcase)) - 1;
            parentNode.insert(index, mid);

            parentList.get(index + 1).setLastVcn(last.getLength());

            // The left half gets a closing entry holding mid's old child pointer, and mid now
            // points to this node.
            NtfsRecord lastEntry = cl.fromLong(mid.getLastVcn());
            thisList.add(lastEntry);
            mid.setLastVcn(node.getLength());
            node.addAll(thisList);
            // The parent may now overflow, so the split recurses upward.
            parentNode.addAll(parentList);
            splitNode(parentPath, access);
        }
    }

    /**
     * Keys are truncated to short. An existing block under the key wins and the new one is
     * ignored, so callers must use the returned block.
     */
    public IndexBlock cacheBlock(long LCN, IndexBlock newIndexBlock) {
        if (blockCache == null) {
            blockCache = new SparseArray2<>(2);
        }
        IndexBlock idx = blockCache.get((short) LCN);
        if (idx == null) {
            blockCache.put((short) LCN, newIndexBlock);
            return newIndexBlock;
        }
        return idx;
    }

    @SneakyThrows
    public void flushBlocks(final IoContext access) {

        if (blockCache == null || root.buffer.get(root.getHeaderSize() + 16 + 12) != 1) {
            return;
        }

        Volume volume = (Volume) access;

        int size = volume.indexBufferSize;
        String indexName = root.getName();

        ExtentSource mergeSource = CompositeDataStream.merge(attributes.findAllNamedAttributes(Attribute.INDEX_ALLOCATION, indexName, volume));
        NtfsIndexRoot source = new NtfsIndexRoot(volume, attributes, indexName, mergeSource);

        try (ChannelAdapter channel = new ChannelAdapter(source, OpenMode.WRITE)) {

            for (int a = 0; ; a++) {
                if (blockCache.garbage) {
                    blockCache.gc();
                }
                if (a >= blockCache.size) {
                    break;
                }
                if (blockCache.garbage) {
                    blockCache.gc();
                }
                // Each block is written at its key, read unsigned, times the block size.
                channel.position((blockCache.keys[a] & 0xFFFFFFFFL) * size);
                if (blockCache.garbage) {
                    blockCache.gc();
                }
                IndexBlock idx = (IndexBlock) blockCache.values[a];
                idx.write(channel);
            }

            BitSet bits = getBitmap();

            if (blockCache.garbage) {
                blockCache.gc();
            }
            // Cached blocks whose bitmap bit is clear were freed; they are marked DELETED after
            // being written.
            for (int index = blockCache.size - 1; index >= 0; index--) {
                if (blockCache.garbage) {
                    blockCache.gc();
                }
                if (!bits.get(blockCache.keys[index])) {
                    if (blockCache.values[index] != SparseArray2.DELETED) {
                        blockCache.values[index] = SparseArray2.DELETED;
                        blockCache.garbage = true;
                    }
                }
            }

            // The length is the highest used block plus one, rounded up to the cluster size: bits
            // up to index 2 with 4096-byte blocks and clusters give 12288, and a longer stream is
            // truncated.
            long TrueSize = (long) bits.length() * size;
            int clusterSize = ((SectorDevice) access).blockSize;
            TrueSize = (TrueSize + clusterSize - 1) / clusterSize * clusterSize;

            if (TrueSize < channel.size()) {
                channel.truncate(TrueSize);
            }
        }
    }

}
