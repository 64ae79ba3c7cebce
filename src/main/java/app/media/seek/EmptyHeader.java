/*
 * Header segment with a null buffer, constructible only inside this package.
 */
package app.media.seek;

public final class EmptyHeader extends BufferHeader {
    protected EmptyHeader() {
        super(null);
    }
}
