package app.decode;

/**
 * A decode task that knows the rotation, in degrees, its bitmap is shown with.
 */
public interface RotationSource {
    int getPriority();
}
