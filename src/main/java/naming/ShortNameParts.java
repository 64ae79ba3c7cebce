package naming;

/**
 * An 8.3 short name split into base and extension, each with its case flag.
 */
public final class ShortNameParts {
    public final String baseName;
    public final String extName;
    public final exfat.NameCase baseCase;
    public final exfat.NameCase extCase;

    public ShortNameParts(String baseName, String extName, exfat.NameCase baseCase, exfat.NameCase extCase) {
        this.baseName = baseName;
        this.extName = extName;
        this.baseCase = baseCase;
        this.extCase = extCase;
    }
}
