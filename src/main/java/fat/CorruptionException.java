/*
 * IOException for corrupt disk data that either wraps an IllegalArgumentException with a chkdsk
 * hint or carries a message.
 */
package fat;

import java.io.IOException;

public class CorruptionException extends IOException {

    public CorruptionException(IllegalArgumentException cause) {
        super("Possible corruption.  Run chkdsk", cause);
    }

    public CorruptionException(String message) {
        super(message);
    }

}
