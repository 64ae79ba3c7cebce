/*
 * Exception subclass whose only constructor passes a null cause, cast to pick the superclass
 * constructor.
 */
package fat;

public final class RootNode extends CorruptionException {
    protected RootNode() {
        super((IllegalArgumentException) null);
    }
}
