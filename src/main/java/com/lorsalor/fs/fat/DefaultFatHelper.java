/*
 * Default helper that reports no contiguous data runs, returns a zero name hash, turns on the
 * complex data run logic, and builds short name parts from a two-character marker followed by the
 * hex hash, split after eight characters.
 */
package com.lorsalor.fs.fat;

import java.nio.ByteBuffer;

public class DefaultFatHelper extends FatHelper {
    @Override
    public boolean isContigous(ByteBuffer bb, int dataRunSize) {
        return false;
    }

    @Override
    public short calculateNameHash(String name) {
        return 0;
    }

    @Override
    protected boolean useComplexDataRunLogic() {
        return true;
    }


    @Override
    public ShortNameParts getShortNameParts(String longName, int hash) {
        final String seperator;
        // A zero hash falls back to the long name's String hashCode, marked "0h"; a
        // caller-supplied hash is marked "0c".
        if (hash == 0) {
            seperator = "0h";
            hash = longName.hashCode();
        } else {
            seperator = "0c";
        }
        String prefix =  seperator + Integer.toHexString(hash);
        final String postfix;
        // For example, "0h" plus "7fffffff" is ten characters, giving prefix "0h7fffff" and
        // postfix "ff".
        if (prefix.length() > 8) {
            postfix = prefix.substring(8);
            prefix = prefix.substring(0, 8);
        } else {
            postfix = "";
        }
        return new ShortNameParts(prefix, postfix);
    }
}
