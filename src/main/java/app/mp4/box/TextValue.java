/*
 * Holds a string that toString returns unchanged.
 */
package app.mp4.box;

public final class TextValue {
    public final String text;

    public TextValue(String text) {
        this.text = text;
    }

    public final String toString() {
        return this.text;
    }
}
