/*
 * Holds the camera and GPS fields read from one EXIF directory and exposes derived coordinates and
 * a resolved postal address through AddressProvider. readFrom fills the fields and computes
 * coordinates only when complete latitude and longitude data is present; the static helpers format
 * megapixel counts and convert degree-minute-second triples.
 */
package app.media.metadata;

import android.app.Application;
import android.location.Address;

import com.lanmebex.nexususb.importer.R;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;

import media.metadata.ExifTags;
import media.metadata.ImageFileDirectory;
import media.metadata.ImageSize;
import media.metadata.UnsignedRatio;

public final class ImageInfo implements MetadataResult, AddressProvider {
    public static final DecimalFormat sizeFormat;
    static {
        DateFormat.getDateTimeInstance();
        // One decimal place rounded half up, so 12.25 megapixels prints as 12.3.
        sizeFormat = new DecimalFormat("0.0");
        sizeFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * Set from outside through setAddress; readFrom never touches it.
     */
    public Address address;
    /**
     * Latitude then longitude in signed decimal degrees; stays null unless readFrom found complete
     * GPS data.
     */
    public double[] coordinates;

    // tags
    public String gpsDateStamp;

    public String model;
    public String make;

    public Short colorSpace;
    public Short meteringMode;
    public Short orientation;
    public Short whiteBalance;

    public UnsignedRatio exposureTime;
    public UnsignedRatio fNumber;
    public UnsignedRatio gpsAltitude;
    public UnsignedRatio focalLength;

    public Short iso;
    public Short flash;
    public Short exposureProgram;

    public byte[] gpsAltitudeRef;
    public byte[] gpsProcessingMethod;
    /**
     * Taken from the rating tag with a default of 0; readMetadata in MetadataReader may overwrite
     * it with the XMP rating.
     */
    public byte rating;
    public String dateTimeOriginal;
    public UnsignedRatio[] gpsTimeStamp;
    public String gpsLatitudeRef;
    public UnsignedRatio[] gpsLatitude;
    public String gpsLongitudeRef;
    public UnsignedRatio[] gpsLongitude;

    /**
     * Returns null for a null or invalid size; a 4000 by 3000 image gives 12.0, then the localized
     * abbreviation and the size in parentheses.
     */
    public static String formatMegaPixels(ImageSize size, Application application) {
        if (size == null || !size.isValid()) {
            return null;
        }
        double mp = size.width * size.height / 1E6; //MEGA
        return sizeFormat.format(mp) + ' ' + application
                .getString(R.string.megaPixelAbrv) + " (" +  size + ')';
    }

    public static void checkDimensions(ImageFileDirectory directory, Short widthId, Short heightId) {
        Number width = directory.getNumber(widthId);
        Number height = directory.getNumber(heightId);
        if(width != null && height != null) {
            width.intValue();
            height.intValue();
        }
    }

    @Override
    public final double[] getCoordinates() {
        return coordinates;
    }

    @Override
    public final void setAddress(Address address) {
        this.address = address;
    }

    @Override
    public final Address getAddress() {
        return address;
    }

    /**
     * Expects at least three entries, degrees, minutes and seconds; 40, 26 and 46 give 40 + 0.4333
     * + 0.0128 = 40.4461.
     */
    public static double dmsToDegrees(UnsignedRatio[] dms) {
        /*
         * There are 60 minutes in 1 degree and 3600 seconds in 1 degree.
         */

        double d0 = dms[0].doubleValue();
        double d1 = dms[1].doubleValue() / 60.0;
        double d2 = dms[2].doubleValue() / 3600.0;

        return d0 + d1 + d2;
    }

    public final void readFrom(ImageFileDirectory directory) {
        this.dateTimeOriginal = directory.getString(ExifTags.TAG_DATE_TIME_ORIGINAL);
        directory.getDate(ExifTags.TAG_DATE_TIME_ORIGINAL);
        this.fNumber = directory.getRational(ExifTags.TAG_FNUMBER);
        this.colorSpace = directory.getShort(ExifTags.TAG_COLOR_SPACE);
        this.exposureTime = directory.getRational(ExifTags.TAG_EXPOSURE_TIME);
        this.iso = directory.getShort(ExifTags.TAG_ISO);
        this.flash = directory.getShort(ExifTags.TAG_FLASH);
        this.exposureProgram = directory.getShort(ExifTags.TAG_EXPOSURE_PROGRAM);
        this.focalLength = directory.getRational(ExifTags.TAG_FOCAL_LENGTH);
        this.make = directory.getString(ExifTags.TAG_MAKE);
        this.model = directory.getString(ExifTags.TAG_MODEL);
        this.orientation = directory.getShort(ExifTags.TAG_ORIENTATION);
        this.whiteBalance = directory.getShort(ExifTags.TAG_WHITE_BALANCE);
        this.meteringMode = directory.getShort((short) 0x9207);

        this.gpsAltitude = directory.getRational(ExifTags.TAG_ID_06);
        this.gpsAltitudeRef = directory.getBytes(ExifTags.TAG_ID_05);
        this.gpsLatitude = (UnsignedRatio[])directory.getObjectArray(ExifTags.TAG_ID_02);
        this.gpsLatitudeRef = directory.getString(ExifTags.TAG_FORMAT_VERSION);
        this.gpsLongitude = (UnsignedRatio[])directory.getObjectArray(ExifTags.TAG_ID_04);
        this.gpsLongitudeRef = directory.getString(ExifTags.TAG_ID_03);
        this.gpsDateStamp = directory.getString(ExifTags.TAG_ID_41);
        this.gpsTimeStamp = (UnsignedRatio[])directory.getObjectArray(ExifTags.TAG_ID_07);
        this.gpsProcessingMethod = directory.getBytes(ExifTags.TAG_ID_39);

        // Both reference strings must be non-empty and both arrays must hold exactly three values,
        // otherwise coordinates keeps its previous value.
        boolean isCoordinates = gpsLatitudeRef != null && gpsLatitudeRef.length() > 0
                && gpsLatitude != null && gpsLatitude.length == 3 && gpsLongitudeRef != null
                && gpsLongitudeRef.length() > 0 && gpsLongitude != null && gpsLongitude.length == 3;
        if(isCoordinates) {
            // Only the first character of each reference is checked: S negates latitude and W
            // negates longitude, so S with 33, 52, 0 gives -33.8667.
            double multLat = gpsLatitudeRef.charAt(0) == 'S' ? -1.0 : 1.0;
            double multLng = gpsLongitudeRef.charAt(0) == 'W' ? -1.0 : 1.0;
            this.coordinates = new double[] {multLat * dmsToDegrees(gpsLatitude),
                    multLng * dmsToDegrees(gpsLongitude)};
        }
        // Narrowed to a byte, so values outside -128 to 127 wrap.
        rating = (byte) directory.getInt(ExifTags.TAG_RATING, 0);
    }
}
