/*
 * Maps keys to readers and finds one for a header: a BufferedBox header is looked up by its
 * buffer, any other by its type.
 */
package app.mp4.box;

import header.BoxHeader;
import com.lorsalor.iso.Box;
import com.lorsalor.iso.BufferedBox;
import com.lorsalor.iso.Transformer;
import java.util.HashMap;

/** Looks up a reader by the header's buffer or type, falling back to the one under 0. */
public class ReaderRegistry implements Transformer {
    public final HashMap readers;

    public ReaderRegistry() {
        this.readers = new HashMap();
    }

    public final void register(int type, Box reader) {
        // The int is boxed to an Integer key, matching the type lookup in transform.
        readers.put(type, reader);
    }

    @Override
    public Box transform(BoxHeader header, Object result) {
        Object key = header instanceof BufferedBox
                ? ((BufferedBox)header).buffer
                : Integer.valueOf(header.type);
        Box reader = (Box) readers.get(key);
        // When nothing matches, the reader registered under 0 serves as the default, and null
        // comes back if there is none.
        if (reader == null) {
            reader = (Box) readers.get(Integer.valueOf(0));
        }
        return reader;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + '{' + readers + '}';
    }
}
