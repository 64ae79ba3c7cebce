/*
 * Describes a decode target: context, target width and height, and a scaling format code.
 */
package app.media.image;

import android.content.Context;

public interface DecodeParams {
    Context getContext2();
    int getWidth2();
    int getHeight2();
    byte getFormat();
}
