/*
 * Stores a bit set as runs in ascending bit order, each either a UniformRun of equal bits or a
 * BitmapRun of up to 64 literal bits in one word, each run starting where the previous one ends.
 * Bits are added at the end through appendRun, appendBits, appendLongs or load, and setRange
 * rewrites a stretch in place through a TrailingRunList over a view of the same list. Lookups
 * binary-search the runs by word index in findRunIndex, then walk forward.
 */
package fat;



import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RunList implements RunSetOps {
    /**
     * Orders a run against a word index (bit index >>> 6).
     */
    public static final Comparator<Object> WORD_INDEX_ORDER =
            (run, wordIndex) -> Integer.compare(((BitmapCursor) run).wordIndex, (Integer) wordIndex);

    public final List<BitmapCursor> runs;

    public RunList() {
        runs = new ArrayList<>(10);
    }

    public RunList(List<BitmapCursor> runs) {
        this.runs = runs;
    }

    @Override
    public final void setRange(int start, int end, boolean value) {
        if (end <= start) {
            return;
        }
        int length = length();
        // Bits can only be written up to the current end, because a later start would leave a gap.
        if (start > length) {
            throw new RuntimeException("Non contiguous allocation: " + start + "-" + length);
        }
        if (start == length) {
            appendRun(end - start, value);
        } else {
            // first holds start; the loop below finds last, the first run ending past end, and its
            // bits from end onward are saved in tail.
            int first = findRunIndex(start);
            List<BitmapCursor> runs = this.runs;
            int last;
            BitmapCursor tail;
            if (end < length) {
                int lastIndex = lastIndex();
                last = first;
                while (true) {
                    if (last > lastIndex) {
                        last = -1;
                        break;
                    }
                    if (end < runs.get(last).getAbsoluteIndex()) {
                        break;
                    }
                    last++;
                }
                tail = runs.get(last);
                // A tail starting exactly at end needs no saving and stays in place outside the
                // rewrite; a tail that is also first is copied, because truncating the head
                // shortens that same object.
                if (tail.wordIndex << 6 != end) {
                    if (last == first) {
                        tail = tail.copy();
                    }
                } else {
                    last--;
                    tail = null;
                }
            } else {
                last = lastIndex();
                tail = null;
            }
            // Runs inside the range are set to null, and TrailingRunList reuses those slots for
            // the new runs.
            if (first != last) {
                int i = first;
                while (i < last) {
                    i++;
                    runs.set(i, null);
                }
            }
            last++;
            // The view ends at the old tail slot, so runs past it keep their place, and any extra
            // appends are inserted ahead of them in the backing list.
            List<BitmapCursor> headRuns = runs.subList(0, last);
            TrailingRunList head = new TrailingRunList(headRuns);
            head.truncate(start);
            head.appendRun(end - start, value);
            if (tail != null) {
                if (tail instanceof UniformRun) {
                    head.appendRun(tail.getAbsoluteIndex() - head.length(), ((UniformRun) tail).value);
                } else {
                    // A bitmap tail lies in one word that also holds end, so the head's last run,
                    // made a bitmap if needed, shares that word and takes the tail's upper bits.
                    BitmapCursor headLast = head.lastRun();
                    BitmapRun bitmap;
                    if (headLast instanceof UniformRun) {
                        bitmap = head.toBitmapRun((UniformRun) headLast);
                    } else {
                        bitmap = (BitmapRun) headLast;
                    }
                    BitmapRun tailBitmap = (BitmapRun) tail;
                    byte tailLength = tailBitmap.length;
                    byte headLength = bitmap.length;
                    // With headLength 20 and tailLength 40 the mask selects tail bits 20 to 39,
                    // which are ORed above the head's 20 bits.
                    if (tailLength > headLength) {
                        long bits = bitmap.bits;
                        // Copy the tail's bits past the end of the head run
                        bitmap.bits = ((1L << (byte) (tailLength - headLength)) - 1L) << headLength & tailBitmap.bits | bits;
                        bitmap.length = tailLength;
                    }
                }
            }
            TrailingRunList.trimTail(head);
            // Merge neighbouring uniform runs of the same value around the changed range
            int min = Math.min(lastIndex(), first + 1);
            // Starting one run before first, the loop checks the run before the range against
            // first, then first against the run after it.
            if (first > 0) {
                first--;
            }
            for (; first < min; first++) {
                Boolean uniform = runs.get(first).getValue();
                if (uniform != null) {
                    int next = first + 1;
                    // getValue autoboxes to the shared Boolean.TRUE or FALSE, so == matches equal
                    // values; a bitmap returns null unless it is a full uniform word.
                    if (uniform == runs.get(next).getValue()) {
                        int startBit = runs.get(first).wordIndex << 6;
                        int endBit = runs.get(next).getAbsoluteIndex();
                        runs.set(first, new UniformRun(startBit, endBit - startBit, uniform));
                        removeRun(next);
                        min--;
                    }
                }
            }
        }
    }

    /**
     * Finds a run of at least runLength clear bits that starts between startBit and endBit.
     */
    @Override
    public final int findSetRun(int startBit, int endBit, int runLength) {
        int length = length();
        if (startBit + runLength > length) {
            return -1;
        }
        int maxStart = length - runLength;
        if (endBit > maxStart) {
            endBit = maxStart;
        }
        while (true) {
            // Each pass examines the clear stretch [clear, set). With length 100, bits 0-9 and 15
            // set, runLength 20 and endBit 100, the first pass finds 10-14, which is too short.
            // The next pass starts at 16, finds no set bit and returns 16.
            int clear = nextClear(startBit);
            if (clear < 0 || clear > endBit) {
                return -1;
            }
            int set = nextSet(clear);
            if (set < 0) {
                if (length - clear < runLength) {
                    return -1;
                }
                return clear;
            }
            if (set > endBit) {
                if (set - clear >= runLength) {
                    return clear;
                }
                return -1;
            }
            if (set - clear >= runLength) {
                return clear;
            }
            startBit = set + 1;
        }
    }

    @Override
    public final int cardinality() {
        int count = 0;
        for (BitmapCursor run : runs) {
            count += run.getSize();
        }
        return count;
    }

    @Override
    public final int nextSet(int fromIndex) {
        int index = findRunIndex(fromIndex);
        if (index < 0) {
            return -1;
        }
        int result = -1;
        for (; index < runs.size(); index++) {
            BitmapCursor run = runs.get(index);
            // Later runs start above fromIndex, so the search point is raised to each run's start,
            // and a result of -1 moves on to the next run.
            fromIndex = Math.max(run.wordIndex << 6, fromIndex);
            result = run.findNext(fromIndex);
            if (result != -1) {
                break;
            }
        }
        return result;
    }

    @Override
    public final void truncate(int numBits) {
        while (true) {
            int lastIndex = lastIndex();
            if (lastIndex < 0) {
                break;
            }
            BitmapCursor run = runs.get(lastIndex);
            int runStart = run.wordIndex << 6;
            if (runStart >= numBits) {
                removeRun(lastIndex);
                continue;
            }
            // The run straddling the cut is shortened to numBits - runStart bits, which is
            // positive because runStart < numBits.
            if (run.getAbsoluteIndex() != numBits) {
                run.seek(numBits - runStart);
            }
            break;
        }
        if (runs instanceof ArrayList) {
            ((ArrayList<BitmapCursor>) runs).trimToSize();
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof RunList) {
            RunList other = (RunList) obj;
            if (other.runs.size() != runs.size()) {
                return false;
            }
            for (int i = 0; i < runs.size(); i++) {
                if (!runs.get(i).equals(other.runs.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int readInto(ByteBuffer buffer) {
        return readInto(0, buffer);
    }

    @Override
    public final int nextClear(int fromIndex) {
        int index = findRunIndex(fromIndex);
        if (index < 0) {
            return -1;
        }
        int result = -1;
        for (; index < runs.size(); index++) {
            BitmapCursor run = runs.get(index);
            fromIndex = Math.max(run.wordIndex << 6, fromIndex);
            result = run.getBits(fromIndex);
            if (result != -1) {
                break;
            }
        }
        return result;
    }

    public void addRun(BitmapCursor run) {
        runs.add(run);
    }

    public final void appendRun(int count, boolean value) {
        if (count > 0) {
            BitmapCursor last = lastRun();
            if (last == null) {
                addRun(new UniformRun(0, count, value));
            } else if (last instanceof BitmapRun) {
                int end = last.getAbsoluteIndex();
                // A full 64-bit word has no room, so the new bits start a uniform run at its end.
                if (last.isEmpty()) {
                    addRun(new UniformRun(end, count, value));
                } else {
                    // Fill the remainder of the bitmap word first
                    BitmapRun bitmap = (BitmapRun) last;
                    int newEnd = count + end;
                    int runStart = bitmap.wordIndex << 6;
                    // Fills the word from the bitmap's end up to the word end or the new end. A
                    // bitmap at bit 128 with 10 bits and count 100 gives end 138, fillEnd 192, a
                    // mask over bits 10 to 63 and length 64. The recursion then appends the other
                    // 46 bits as a uniform run.
                    int fillEnd = Math.min(runStart + 64, newEnd);
                    long mask = ((1L << (byte) (fillEnd - end)) - 1L) << (end - runStart);
                    if (value) {
                        bitmap.bits = mask | bitmap.bits;
                    } else {
                        bitmap.bits = ~mask & bitmap.bits;
                    }
                    byte oldLength = bitmap.length;
                    if (oldLength < 64) {
                        byte newLength = (byte) (fillEnd - runStart);
                        if (newLength > oldLength) {
                            bitmap.length = newLength;
                        }
                    }
                    appendRun(newEnd - fillEnd, value);
                }
            } else if (last instanceof UniformRun) {
                UniformRun uniform = (UniformRun) last;
                if (uniform.value == value) {
                    uniform.length += count;
                } else if (last.isEmpty()) {
                    int end = last.getAbsoluteIndex();
                    addRun(new UniformRun(end, count, value));
                } else {
                    // Otherwise the partial last word is split off as a bitmap and filled by the
                    // recursive call. For example, 70 true bits followed by 5 false ones leave a
                    // 64-bit true run and a bitmap with 6 set and 5 clear bits.
                    toBitmapRun(uniform);
                    appendRun(count, value);
                }
            }
        }
    }

    @Override
    public final boolean isEmpty() {
        return runs.isEmpty();
    }

    public final void appendLongs(ByteBuffer buffer) {
        // Each full 8 bytes become one 64-bit word in the buffer's byte order, and 1 to 7 leftover
        // bytes become a shorter word of remaining * 8 bits.
        while (buffer.remaining() >= 8) {
            appendBits(buffer.getLong(), (byte) 64);
        }
        if (buffer.hasRemaining()) {
            int remaining = buffer.remaining();
            appendBits(FsUtils.readBytesAsLong(remaining, buffer), (byte) (remaining * 8));
        }
    }

    public final void appendBits(long bits, byte length) {
        // All-zero and all-one full words go through appendRun so they merge into uniform runs;
        // any other word is kept as a BitmapRun starting at the current end.
        if (length == 64 && (bits == 0L || bits == -1L)) {
            appendRun(64, bits == -1L);
        } else {
            BitmapCursor last = lastRun();
            int start = last != null ? last.getAbsoluteIndex() : 0;
            addRun(new BitmapRun(start, length, bits));
        }
    }

    @Override
    public final RunList clone() {
        RunList copy = new RunList();
        for (BitmapCursor run : runs) {
            copy.runs.add(run.copy());
        }
        return copy;
    }

    @Override
    public final int length() {
        BitmapCursor last = lastRun();
        if (last == null) {
            return 0;
        }
        return last.getAbsoluteIndex();
    }

    public final boolean isSet(int bitIndex) {
        return runs.get(findRunIndex(bitIndex)).isSet(bitIndex);
    }

    /**
     * @return Index of the run holding bitIndex, or -1 if there is none.
     */
    public final int findRunIndex(int bitIndex) {
        int lastIndex = lastIndex();
        if (lastIndex == -1) {
            return -1;
        }
        Integer wordIndex = bitIndex >>> 6;
        // binarySearch returns the run that starts in bitIndex's word, or -(insertion point) - 1
        // when none does; -index - 2 is then the run just before, which holds the bit. With runs
        // at words 0 and 3, bit 130 (word 2) yields -2 and then 0.
        int index = Collections.binarySearch(runs, wordIndex, WORD_INDEX_ORDER);
        if (index < 0) {
            index = -index - 2;
            if (index == lastIndex() && bitIndex >= runs.get(index).getAbsoluteIndex()) {
                return -1;
            }
        }
        return index;
    }

    public final BitmapCursor lastRun() {
        int lastIndex = lastIndex();
        if (lastIndex < 0) {
            return null;
        }
        return runs.get(lastIndex);
    }

    public int lastIndex() {
        return runs.size() - 1;
    }

    public final int readInto(int fromBit, ByteBuffer buffer) {
        int index = findRunIndex(fromBit);
        int bit = fromBit;
        // Each run writes bytes from bit onward and reports the bits it covered, which advances
        // bit, and the total is returned.
        while (index >= 0 && index < runs.size() && buffer.hasRemaining()) {
            bit += runs.get(index).readInto(bit, buffer);
            index++;
        }
        return bit - fromBit;
    }

    public final void load(FileChannel channel, int bufferSize) {
        try {
            try {
                ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
                // Little-endian order puts the file's first byte in bits 0 to 7 of the first word.
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                while (channel.read(buffer) > 0) {
                    ((Buffer) buffer).flip();
                    appendLongs(buffer);
                    ((Buffer) buffer).clear();
                }
            } finally {
                channel.close();
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public void removeRun(int i) {
        runs.remove(i);
    }

    /**
     * Turns the trailing part of a uniform run into a bitmap run so that bits can be appended to it.
     */
    public final BitmapRun toBitmapRun(UniformRun run) {
        int length = run.length;
        int tailBits = length & 0x3f;
        int wordIndex = run.wordIndex;
        int start;
        boolean replace;
        if (length < 64) {
            start = wordIndex << 6;
            replace = true;
        } else {
            // A longer run keeps its word-aligned prefix, so a run at word 0 with length 70 is cut
            // to 64 bits and followed by a 6-bit bitmap at bit 64.
            start = run.getAbsoluteIndex() & ~0x3f;
            run.seek(start - (wordIndex << 6));
            replace = false;
        }
        BitmapRun bitmap = new BitmapRun(start, (byte) tailBits, run.value);
        if (replace) {
            // Replaces the slot at lastIndex(), which each caller here fills with the run passed
            // in.
            runs.set(lastIndex(), bitmap);
        } else {
            addRun(bitmap);
        }
        return bitmap;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder(length());
        for (BitmapCursor run : runs) {
            builder.append(run.toString());
        }
        return builder.toString();
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown unchanged; the RuntimeException
        // return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
