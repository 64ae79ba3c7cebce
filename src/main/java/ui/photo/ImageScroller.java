/*
 * OverScroller tied to its PhotoView owner, with min and max scroll fields for callers to set and
 * read.
 */
package ui.photo;

import android.content.Context;
import android.widget.OverScroller;

public final class ImageScroller extends OverScroller {
	public final PhotoView owner;
	public int minScrollValue;
	public int maxScrollValue;

	public ImageScroller(PhotoView owner, Context context) {
		super(context);
		this.owner = owner;
	}
}
