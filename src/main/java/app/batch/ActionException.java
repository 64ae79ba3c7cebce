/*
 * Checked exception tagged with an integer action code, which getMessage puts in front of the
 * text.
 */
package app.batch;

public final class ActionException extends Exception {
    public final int actionCode;

    public ActionException(int actionCode, String message) {
        super(message);
        this.actionCode = actionCode;
    }

    @Override
    public final String getMessage() {
        // Example: code 3 with message "x" gives "Action: 3 x".
        return "Action: " + actionCode + " " + super.getMessage();
    }
}
