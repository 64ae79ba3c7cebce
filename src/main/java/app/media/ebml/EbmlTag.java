package app.media.ebml;

/**
 * What was read for one EBML element: its id and, in the subclasses, its value or where it lies.
 */
public abstract class EbmlTag {
    public final int id;

    protected EbmlTag(int id) {
        this.id = id;
    }

    /**
     * @return The value as a number, or null when this tag holds none.
     */
    public Number numberValue() {
        return null;
    }

    /**
     * @return The value as text, or null when this tag holds none.
     */
    public String stringValue() {
        return null;
    }
}
