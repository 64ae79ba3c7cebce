/*
 * Adds a numeric format code to size and rotation; EMPTY is the shared instance that does nothing.
 */
package media.metadata;

import imaging.Rotatable;

public interface ImageInfo extends AttributeList, Rotatable {
    public byte getFormatCode();

    public EmptyImageInfo EMPTY = new EmptyImageInfo();
}
