package app.sort;

import java.util.Comparator;

import app.media.metadata.MediaEntry;
import app.media.metadata.MetadataReader;

/**
 * Orders entries by the rotation byte that MetadataReader entries report; any other entry counts
 * as 0.
 */
public final class TypeComparator implements Comparator {
    public static final TypeComparator INSTANCE = new TypeComparator();

    @Override
    public final int compare(Object o1, Object o2) {
        MediaEntry e1 = (MediaEntry) o1;
        MediaEntry e2 = (MediaEntry) o2;
        byte x = 0;
        byte y = 0;
        if (e1 instanceof MetadataReader) {
            x = ((MetadataReader) e1).getRotation();
        }
        if (e2 instanceof MetadataReader) {
            y = ((MetadataReader) e2).getRotation();
        }
        // Both values are bytes, so the difference cannot overflow an int; for example, rotations
        // 3 and 1 give 2, placing the first after.
        return x - y;
    }
}
