/*
 * Wraps a BoxReader2 under a fixed type constant and registers it with the given ReaderRegistrySet
 * during construction; getTarget hands back the wrapped reader.
 */
package app.mp4.box;

import com.lorsalor.iso.Box;
import com.lorsalor.iso.HasType;
import com.lorsalor.iso.ValueHolder;

public final class BoxWrapper implements Box, HasType, ValueHolder {
    public final BoxReader2 box;

    public BoxWrapper(ReaderRegistrySet registry, BoxReader2 box) {
        this.box = box;
        registry.registerBox(box);
    }

    @Override // com.lorsalor.iso.HasType
    public final int getType() {
        return 1953196132;
    }

    @Override // com.lorsalor.iso.ValueHolder
    public final Box getTarget() {
        return this.box;
    }
}
