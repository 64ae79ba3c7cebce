/*
 * Holds a fixed byte array as a Reloadable whose reload does nothing.
 */
package app.batch;

public final class ByteArrayData implements Reloadable {
    public final byte[] data;

    public ByteArrayData(byte[] data) {
        this.data = data;
    }

    @Override
    public final void reload() {
        // No reload required.
    }
}
