/*
 * Pairs an item id and offset with an array of ByteRange extents and reports the 'iloc' type.
 */
package app.mp4.box;

import com.lorsalor.iso.HasType;
import com.lorsalor.iso.Sized;
import java.util.Arrays;

/** An item id and offset together with its extents. */
public final class ExtentBox implements Sized, HasType {
    /**
     * A shared empty array, so extents is never null until a caller assigns it.
     */
    public static final ByteRange[] EMPTY_EXTENTS = new ByteRange[0];

    public final int id;
    public final long offset;
    public ByteRange[] extents = EMPTY_EXTENTS;

    public ExtentBox(int id, long offset) {
        this.id = id;
        this.offset = offset;
    }

    @Override
    public int getType() {
        return 1768714083; // 'iloc'
    }

    @Override
    public int size() {
        return id;
    }

    @Override
    public String toString() {
        // Extents appear only when there is at least one, and the offset is never printed.
        StringBuilder sb = new StringBuilder("{id=");
        sb.append(id);
        if (extents.length > 0) {
            sb.append(", extents=");
            sb.append(Arrays.toString(extents));
        }
        return sb.append('}').toString();
    }
}
