package events;

/**
 * A status event a volume hands to its handler (FatFileSystem.eventState, u_2 role (25, 0)).
 */
public class Event extends StatusEvent {
    public Event(int type, String detail) {
        super(type, detail);
    }
}
