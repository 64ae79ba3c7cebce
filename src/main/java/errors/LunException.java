package errors;

/**
 * A logical unit or its transport failed; the base of the SCSI command exceptions.
 */
public class LunException extends RuntimeException {

    public LunException(String message) {
        super(message);
    }
}
