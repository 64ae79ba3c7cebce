/*
 * One listener serves both step buttons. onClick compares the clicked view with the stored next
 * and previous views and moves the fragment's image loader one step forward or back.
 */
package app.ui;

import android.view.View;

/** Handles step click events */
public final class StepClickListener implements View.OnClickListener {
    public final MediaDetailFragment fragment;
    public final View nextView, previousView;

    public StepClickListener(MediaDetailFragment fragment, View nextView, View previousView) {
        this.fragment = fragment;
        this.nextView = nextView;
        this.previousView = previousView;
    }

    @Override
    public void onClick(View view) {
        DetailPagerFragment loader = fragment.imageLoader;
        // Nothing happens when the loader is null or the view matches neither button.
        if (loader != null) {
            if (view == nextView) {
                loader.skipBy(1);
            } else if (view == previousView) {
                loader.skipBy(-1);
            }
        }
    }
}
