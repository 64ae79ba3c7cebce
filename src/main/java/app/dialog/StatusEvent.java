package app.dialog;

/**
 * One button of a ButtonDialogFragment, as a StorageProvider child asks for it: the
 * DialogInterface button code and its label.
 */
public final class StatusEvent {
    public final int code;
    public final CharSequence label;

    public StatusEvent(int code, CharSequence label) {
        this.code = code;
        this.label = label;
    }
}
