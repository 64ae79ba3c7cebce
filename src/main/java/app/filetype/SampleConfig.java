package app.filetype;

/**
 * An 'ftyp' box: major brand, minor version and compatible brands.
 */
public final class SampleConfig {
    public final int majorBrand;
    public final int minorVersion;
    public final int[] compatibleBrands;

    public SampleConfig(int majorBrand, int minorVersion, int[] compatibleBrands) {
        this.majorBrand = majorBrand;
        this.minorVersion = minorVersion;
        this.compatibleBrands = compatibleBrands;
    }
}
