package compare;

import java.util.Comparator;

import collation.UpcaseTable;
import ntfs.NtfsRecord;

/**
 * Compares an index entry with a search key, as Collections.binarySearch hands them in. An end
 * entry sorts after every key; other entries read their key once through the upcase table.
 */
public final class KeyComparator implements Comparator<Object> {

    public final int kind;
    public final UpcaseTable upcase;

    public KeyComparator(int kind, UpcaseTable upcase) {
        this.kind = kind;
        this.upcase = upcase;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(Object entry, Object key) {
        NtfsRecord record = (NtfsRecord) entry;
        if (record.hasFlag(2)) {
            return 1;
        }
        if (record.key == null) {
            record.key = record.readKey(upcase);
        }
        return record.key.compareTo(key);
    }
}
