/*
 * A text view that applies a line height from its attributes or text appearance when a theme flag,
 * read with default true, allows it. readLineHeight tries attribute indexes in order, resolving
 * theme references, and returns -1 when none yields a size. The constructor and setTextAppearance
 * both lead into applyLineHeightStyle, which sets the height only for non-negative results.
 */
package widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.gms.internal.measurement.o3_2;
import com.lanmebex.nexususb.importer.R;

import styles.TextAppearanceAttrs;

import util.Preconditions;

public final class LineHeightTextView extends AppCompatTextView {
    public LineHeightTextView(Context context, AttributeSet attrs) {
        super(o3_2.H(context, attrs, android.R.attr.textViewStyle, 0), attrs,
                android.R.attr.textViewStyle);
        Context ctx = this.getContext();
        if (Preconditions.resolveBoolean(ctx, R.attr.textAppearanceLineHeightEnabled,
                true)) {
            Resources.Theme theme = ctx.getTheme();
            TypedArray a = theme.obtainStyledAttributes(attrs,
                    TextAppearanceAttrs.TEXT_VIEW,
                    android.R.attr.textViewStyle, 0);
            // Indexes 1 and 2 of the TEXT_VIEW array are tried in turn, and the appearance at
            // index 0 is consulted only when both give -1.
            int lineHeight = readLineHeight(ctx, a, 1, 2);
            a.recycle();
            if (lineHeight == -1) {
                // The first array was already recycled, so it is obtained again to read the
                // appearance id.
                a = theme.obtainStyledAttributes(attrs,
                        TextAppearanceAttrs.TEXT_VIEW,
                        android.R.attr.textViewStyle, 0);
                int ap = a.getResourceId(0, -1);
                a.recycle();
                if (ap != -1) {
                    this.applyLineHeightStyle(ap, theme);
                }
            }
        }
    }
    public final void applyLineHeightStyle(int textAppearance,
            Resources.Theme theme) {
        TypedArray ta = theme.obtainStyledAttributes(textAppearance,
                TextAppearanceAttrs.TEXT_APPEARANCE);
        int lineHeight = readLineHeight(this.getContext(), ta, 1, 2);
        ta.recycle();
        if (lineHeight >= 0) {
            this.setLineHeight(lineHeight);
        }
    }
    @Override
    public final void setTextAppearance(Context ctx, int ap) {
        // This runs after super, so this line height is the last one applied.
        super.setTextAppearance(ctx, ap);
        if (Preconditions.resolveBoolean(ctx, R.attr.textAppearanceLineHeightEnabled,
                true)) {
            this.applyLineHeightStyle(ap, ctx.getTheme());
        }
    }
    public static int readLineHeight(Context ctx, TypedArray a,
            int... accessors) {
        int lineHeight = -1;
        int i = 0;
        // The loop stops at the first non-negative size; if index 1 gives -1, index 2 is tried.
        while (i < accessors.length && lineHeight < 0) {
            int accessor = accessors[i];
            TypedValue value = new TypedValue();
            if (a.getValue(accessor, value)
                    && value.type == TypedValue.TYPE_ATTRIBUTE) {
                int[] resolveAttr = new int[] { value.data };
                TypedArray resolvedAttr = ctx.getTheme()
                        .obtainStyledAttributes(resolveAttr);
                lineHeight = resolvedAttr.getDimensionPixelSize(0, -1);
                resolvedAttr.recycle();
            } else {
                lineHeight = a.getDimensionPixelSize(accessor, -1);
            }
            ++i;
        }
        return lineHeight;
    }
}
