/*
 * A RelativeLayout that keeps a checked flag for Checkable and shows it only through its
 * background: a fixed opaque color while checked, no background otherwise.
 */
package com.lanmebex.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable
{
    /**
     * Static, so every instance shares this one drawable object.
     */
    private static final Drawable CHECKED_BACKGROUND = new ColorDrawable(0xFF005F5F);

    private boolean checked;

    public CheckableRelativeLayout(Context context)
    {
        super(context);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public boolean isChecked()
    {
        return checked;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
        // Unchecking sets the background to null, so any background the layout had before, such as
        // one from XML, is dropped rather than restored.
        setBackgroundDrawable(checked ? CHECKED_BACKGROUND : null);
        invalidate();
    }

    public void toggle()
    {
        // Goes through setChecked so the background always follows the flag.
        setChecked(!isChecked());
    }
}
