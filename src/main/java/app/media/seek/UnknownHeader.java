/*
 * Header segment holding no buffer, created only from this package.
 */
package app.media.seek;

public final class UnknownHeader extends BufferHeader {
    protected UnknownHeader() {
        super(null);
    }
}
