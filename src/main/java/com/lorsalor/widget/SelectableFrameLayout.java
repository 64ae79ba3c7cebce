package com.lorsalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.content.res.ResourcesCompat;

import com.lanmebex.nexususb.importer.R;

/**
 * A list row that shows its selected state while it is checkable (an action mode is active).
 */
public class SelectableFrameLayout extends FrameLayout {
    public boolean checkable;

    public SelectableFrameLayout(Context context) {
        super(context);
    }

    public SelectableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCheckable(boolean checkable) {
        if (this.checkable != checkable) {
            this.checkable = checkable;
            // The button_selected selector tints the row only in the selected state.
            setForeground(checkable ? ResourcesCompat.getDrawable(getResources(), R.drawable.button_selected, null) : null);
        }
    }
}
