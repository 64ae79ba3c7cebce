package imaging;

/** Something that reports the clockwise rotation, in degrees, it should be shown with. */
public interface Rotatable {
    int getRotation();
}
