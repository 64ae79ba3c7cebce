package app.mp4.box;

import java.util.List;

/** Source of typed buffers. */
public interface ItemProvider {
    /** Returns the {@link TypedBuffer} items. */
    List getItems();
}
