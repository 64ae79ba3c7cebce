package app.storage.docs;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.zip.ZipEntry;

/**
 * Android's hidden ZipEntry(byte[] header, InputStream centralDirectory[, Charset]) constructor,
 * which reads one central-directory record; null where the platform has none.
 */
public final class ZipEntryReflection {
    private static Constructor<?> entryConstructor;
    private static boolean searched;

    private ZipEntryReflection() {
    }

    public static synchronized Constructor getEntryConstructor() {
        if (!searched) {
            searched = true;
            for (Constructor<?> each : ZipEntry.class.getDeclaredConstructors()) {
                Class<?>[] types = each.getParameterTypes();
                if (types.length >= 2 && types[0] == byte[].class && types[1] == InputStream.class) {
                    entryConstructor = each;
                    break;
                }
            }
        }
        return entryConstructor;
    }
}
