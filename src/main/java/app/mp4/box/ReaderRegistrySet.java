/*
 * Adds to the lookup registry a set of boxes that the filter accepts. ItemReader and
 * TypeReaderFactory add entries here from their constructors.
 */
package app.mp4.box;

import com.lorsalor.iso.Box;
import com.lorsalor.iso.Filter;
import java.util.HashSet;

/** Registry that also accepts only the boxes registered with it. */
public final class ReaderRegistrySet extends ReaderRegistry implements Filter {

    public final HashSet registeredBoxes;

    public ReaderRegistrySet() {
        this.registeredBoxes = new HashSet();
    }

    @Override
    public final boolean accept(Box result) {
        // Membership uses the set's equals and hashCode checks.
        return registeredBoxes.contains(result);
    }

    public final void registerBox(Box type) {
        registeredBoxes.add(type);
    }
}
