package app.ui;

/**
 * The screen that shows a zoomable photo page (MediaDetailFragment).
 */
public interface ScaleState {
}
