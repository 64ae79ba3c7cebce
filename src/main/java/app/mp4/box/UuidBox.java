/*
 * Pairs a box's UUID bytes with the value parsed from its payload. The UUID is kept as a read-only
 * duplicate with its position and limit reset, so later position changes on the caller's buffer do
 * not move it.
 */
package app.mp4.box;

import app.log.BoxUtils;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class UuidBox {
    public final Object result;
    public final ByteBuffer uuid;

    public UuidBox(ByteBuffer uuid, Object result) {
        if (!uuid.isReadOnly()) {
            uuid = uuid.asReadOnlyBuffer();
        }
        ByteBuffer duplicate = uuid.duplicate();
        this.uuid = duplicate;
        ((Buffer) duplicate).clear();
        this.result = result;
    }

    public final String toString() {
        // Prints the bytes as one unsigned hexadecimal number, so leading zero bytes vanish; bytes
        // 00 0A print as a.
        ByteBuffer duplicate = this.uuid.duplicate();
        byte[] bytes = new byte[duplicate.capacity()];
        duplicate.get(bytes);
        StringBuilder sb = new StringBuilder(UuidBox.class.getSimpleName());
        sb.append("{uuid=");
        sb.append(new BigInteger(1, bytes).toString(16));
        Object result = this.result;
        if (result != null) {
            sb.append(", result");
            BoxUtils.append(result, sb);
        }
        sb.append('}');
        return sb.toString();
    }
}
