/*
 * Abstract checked base exception; its only constructor requires both a message and a cause.
 */
package app.codec;

public abstract class CodecException extends Exception {
    
    public CodecException(String message, Exception cause) {
        super(message, cause);
    }
    
}
