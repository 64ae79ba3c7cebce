package com.lorsalor.fs.fat;

import app.log.LogUtil;

import java.nio.ByteBuffer;
import java.util.logging.Level;

/**
 * Helper functions for all fat modules
 */
public abstract class FatHelper {
    private static FatHelper fatHelper = new DefaultFatHelper();

    /**
     * @param checksum initial value for checksum
     * @param b byte to be added to checksum
     * @return new checksum value (rotate right by one bit, then add the byte)
     */
    protected static int getChecksum(int checksum, byte b) {
        // Rotates the 16-bit value right by one, moving the low bit to bit 15. For example,
        // checksum 0x0001 with byte 0x00 yields 0x8000.
        int lsb = checksum & 1;

        if (lsb == 1) {
            checksum = (checksum >>> 1);
            // If LSB was set, then we add 0x8000
            checksum = 0x8000 | checksum;
        } else {
            checksum = (checksum >>> 1);
        }
        // The byte is added unsigned, so 0xFF adds 255, not -1.
        checksum = checksum + (b & 0xff);
        //make sure it fits in 16 bits
        checksum = checksum & 0xffff;
        return checksum;
    }

    public static FatHelper getFatHelper() {
        return fatHelper;
    }

    public static boolean isDefault() {
        // This needs an exact class match, so a subclass of DefaultFatHelper does not count as
        // default.
        return fatHelper.getClass() == DefaultFatHelper.class;
    }

    /**
     * Hook to change behavior
     * @param fatHelper helper to use from now on
     */
    public static void setFatHelper(FatHelper fatHelper) {
        FatHelper.fatHelper = fatHelper;
        LogUtil.log(Level.INFO, "setFatHelper", fatHelper.getClass().getSimpleName());
    }


    protected abstract boolean isContigous(ByteBuffer bb, int dataRunSize);

    /**
     * @param name to be hashed
     * @return Zero for default behavior, non-zero to be used as checksum
     */
    protected abstract short calculateNameHash(String name);

    /**
     * @return true to use the complex data run logic
     */
    protected abstract boolean useComplexDataRunLogic();

    /**
     * What scheme should you use to handle short names?
     * @param name of file.  Could be short or long name
     * @param hash From calculateNameHash.
     * @return Should not contain spaces
     */
    @Deprecated
    protected abstract ShortNameParts getShortNameParts(String name, int hash);

    /**
     * Prefix and postfix of a generated short name; the default helper keeps the prefix at most 8
     * characters.
     */
    protected static class ShortNameParts {
        protected final String prefix;
        protected final String postfix;

        protected ShortNameParts(String prefix, String extension) {
            this.prefix = prefix;
            this.postfix = extension;
        }
    }
}
