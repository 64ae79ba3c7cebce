/*
 * Builds a state-list icon from a transparent circle with either a check mark or an empty ring
 * layered on top.
 */
package ui.photo;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.annotation.NonNull;

import com.lanmebex.nexususb.importer.R;

import androidx.core.content.res.ResourcesCompat;

/**
 * Shows a check mark when selected and an empty circle when checkable
 */
public final class CheckableIconDrawable extends StateListDrawable {

	public CheckableIconDrawable(@NonNull Resources res) {
		// The same circle drawable is the bottom layer of both layer lists.
		final Drawable circle = res.getDrawable(R.drawable.circle_transparent_24dp);
		final Drawable checked = new LayerDrawable(new Drawable[] {circle,
				ResourcesCompat.getDrawable(res, R.drawable.ic_check_circle_white_24dp, null)});
		final Drawable unchecked = new LayerDrawable(new Drawable[] {circle,
				ResourcesCompat.getDrawable(res, R.drawable.ic_radio_button_unchecked_white_24dp, null)});
		// A StateListDrawable uses the first entry that matches, so a view that is both selected
		// and checkable shows the check. With no default entry, a view that is neither draws
		// nothing.
		addState(new int[] {android.R.attr.state_selected}, checked);
		addState(new int[] {android.R.attr.state_checkable}, unchecked);
	}
}
