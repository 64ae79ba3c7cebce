package com.lorsalor.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SearchView;

/**
 * The filter field of the file lists: the action view of the filter menu item.
 */
public class FilterView extends SearchView {
    public FilterView(Context context) {
        super(context);
    }

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
