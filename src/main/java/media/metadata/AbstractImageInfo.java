/*
 * Holds an image's size and Exif orientation code in public fields, and converts between that code
 * and degrees of rotation: getRotation maps codes 6, 8 and 3 to 90, 270 and 180 and any other code
 * to 0, and setRotation maps those angles back.
 */
package media.metadata;

public abstract class AbstractImageInfo implements ImageInfo {
    public ImageSize size;
    public byte orientationCode;

    public AbstractImageInfo() {
        // Orientation 0 matches no case in getRotation, so a default instance reports 0 degrees.
        this(ImageSize.UNKNOWN, (byte) 0);
    }

    public AbstractImageInfo(ImageSize size, byte orientation) {
        this.size = size;
        this.orientationCode = orientation;
    }

    // Exif orientation codes: 1 = normal, 3 = 180, 6 = 90, 8 = 270 degrees
    @Override
    public int getRotation(){
        switch (orientationCode) {
            case 6 :
                return 90;

            case 8 :
                return 270;

            case 3 :
                return 180;

            default:
                return 0;
        }
    }

    /**
     * A negative angle is shifted up by 360 only once, so -90 becomes 270 and sets code 8. An
     * angle that is still not exactly 0, 90, 180 or 270 afterwards, such as 45 or -450, leaves the
     * code unchanged.
     */
    public void setRotation(int degrees) {
        if (degrees < 0) {
            degrees += 360;
        }

        switch (degrees) {
            case 90:
                orientationCode = 6;
                break;

            case 180:
                orientationCode = 3;
                break;

            case 270:
                orientationCode = 8;
                break;

            case 0:
                orientationCode = 1;
                break;
        }
    }


    @Override
    public ImageSize getSize() {
        return size;
    }

    @Override
    public void setSize(ImageSize size) {
        this.size = size;
    }
}
