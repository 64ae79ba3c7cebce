package events;

/**
 * A status event a volume hands to its handler: a kind and a message.
 */
public class Event {
    public final int kind;
    public final String message;

    public Event(int kind, String message) {
        this.kind = kind;
        this.message = message;
    }
}
