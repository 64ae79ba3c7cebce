package sorting;

import java.util.Comparator;

import ntfs.Attribute;

/**
 * Orders the attributes of a record as NTFS keeps them: by type, then unnamed before named, then
 * by name.
 */
public final class TypeOrderComparator implements Comparator<Object> {

    public final int kind;

    public TypeOrderComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object o1, Object o2) {
        Attribute a = (Attribute) o1, b = (Attribute) o2;
        int result = Integer.compare(a.type, b.type);
        if (result == 0) {
            String n1 = a.getName(), n2 = b.getName();
            result = n1 == null ? (n2 == null ? 0 : -1) : n2 == null ? 1 : n1.compareTo(n2);
        }
        return result;
    }
}
