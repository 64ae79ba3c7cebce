/*
 * An IOException whose only constructor supplies a fixed message, so callers can catch this case
 * by its type.
 */
package fat;

import java.io.IOException;

public final class UnsupportedApplePartitionException extends IOException {

    public UnsupportedApplePartitionException() {
        super("Apple Partition Manager not Supported");
    }
}
