/*
 * Image info placeholder whose format code is zero.
 */
package media.metadata;

public final class EmptyValue extends AbstractImageInfo {
    @Override
    public final byte getFormatCode() {
        return 0;
    }
}
