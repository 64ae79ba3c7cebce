/*
 * A TextView that implements Checkable and marks the checked state with the checkColor drawable.
 * Each constructor applies CompatibiliyUtils defaults. setBackgroundDrawable is overridden to
 * remember the caller's background in baseBackground, so setChecked can put it back when unchecked
 * or stack it on top of the check drawable when checked.
 */
package com.lanmebex.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

import com.lorsalor.util.CompatibiliyUtils;
import com.lanmebex.nexususb.importer.R;

public class CheckableTextView extends TextView implements Checkable
{
    private boolean checked;
    private Drawable baseBackground;

    public CheckableTextView(Context context)
    {
        super(context);
        CompatibiliyUtils.applyDefaults(this);
    }

    public CheckableTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        CompatibiliyUtils.applyDefaults(this);
    }

    public CheckableTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        CompatibiliyUtils.applyDefaults(this);
    }

    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public void setChecked(boolean checked)
    {
        this.checked = checked;
        Drawable background = baseBackground;
        if( checked ){
            // Loaded from resources on every check, not cached.
            background = getContext().getResources().getDrawable(R.drawable.checkColor);
            if( baseBackground != null ){
                // The first layer is drawn first, so the check color sits beneath the base
                // background.
                background = new LayerDrawable( new Drawable[]{background,baseBackground} );
            }
        }
        // Padding is saved before the background changes and restored after, since a new
        // background can bring its own padding.
        int left = getPaddingLeft();
        int right = getPaddingRight();
        int top = getPaddingTop();
        int bottom = getPaddingBottom();
        // Calls super directly so that baseBackground keeps the caller's drawable, not this
        // composite.
        super.setBackgroundDrawable(background);
        setPadding(left,top,right,bottom);
        invalidate();
    }

    public void toggle()
    {
        setChecked(!checked);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
        // Calling this while checked shows only the new background until setChecked runs again,
        // though checked stays true.
        this.baseBackground = background;
    }
}
