/*
 * Final codec exception whose cause must be an UnsupportedEncodingException, handed to the base
 * with the message.
 */
package app.codec;

import java.io.UnsupportedEncodingException;

public final class EncodingUnsupportedException extends CodecException {
    
    public EncodingUnsupportedException(String message, UnsupportedEncodingException cause) {
        super(message, cause);
    }
    
}
