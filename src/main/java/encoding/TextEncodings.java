/*
 * Holds shared Charset constants; the private constructor prevents creating instances.
 */
package encoding;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Character sets of on-disk names. */
public final class TextEncodings {
    public static final Charset UTF_16LE = StandardCharsets.UTF_16LE;

    private TextEncodings() {
    }
}
