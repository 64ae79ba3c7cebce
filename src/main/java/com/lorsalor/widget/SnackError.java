/*
 * A text snack that shows an error message and, when tapped, removes itself from its
 * SnackContainer, which then hides.
 */
package com.lorsalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/** A snack that shows an error message; a tap dismisses it. */
public class SnackError extends TextView implements View.OnClickListener {
    public SnackError(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public CharSequence getMessage() {
        return getText();
    }

    public void setMessage(CharSequence message) {
        setText(message);
    }

    @Override
    public void onClick(View v) {
        // Does nothing when the parent is not a SnackContainer, such as before the snack is added.
        SnackContainer.dismissSnack(this);
    }
}
