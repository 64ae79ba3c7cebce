package events;

/**
 * Event raised by a volume about its own state (kind 2: a warning found while reading).
 */
public final class VolumeEvent extends Event {
    public VolumeEvent(int kind, String message) {
        super(kind, message);
    }
}
