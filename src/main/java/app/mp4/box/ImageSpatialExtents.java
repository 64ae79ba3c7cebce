/*
 * Holds the width and height read by BoxReader2 index 3, and getType returns the same constant
 * that index 3 gives in BoxReader2.getType.
 */
package app.mp4.box;

import androidx.activity.h_2;
import com.lorsalor.iso.HasType;

public final class ImageSpatialExtents implements HasType {
    public final int height;
    public final int width;

    public ImageSpatialExtents(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override // com.lorsalor.iso.HasType
    public final int getType() {
        return 1769173093;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("ImageSpatialExtents{width=");
        sb.append(this.width);
        sb.append(", height=");
        return h_2.q(sb, this.height, "}");
    }
}
