/*
 * Codec exception whose cause must itself be an EncodingUnsupportedException.
 */
package app.codec;

public class NestedEncodingException extends CodecException {
    
    public NestedEncodingException(String message, EncodingUnsupportedException cause) {
        super(message, cause);
    }
}
