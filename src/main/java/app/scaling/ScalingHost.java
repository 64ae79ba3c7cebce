package app.scaling;

/**
 * The holder of a zoomable photo page; a ScalingBitmapView keeps it as its double-tap listener.
 */
public interface ScalingHost {
}
