package errors;

/**
 * A logical unit or its transport failed; the base of the SCSI command exceptions.
 */
public class LunException extends java.io.IOException {

    public LunException(String message) {
        super(message);
    }
}
