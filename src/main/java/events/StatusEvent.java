package events;

/**
 * A file-system status event for the UI's fat.Visitor (MainActivity.visit): type 1 uncommitted
 * changes, type 2 a corrupt file, with its detail.
 */
public class StatusEvent {
    public final int type;
    public final String detail;

    public StatusEvent(int type, String detail) {
        this.type = type;
        this.detail = detail;
    }
}
