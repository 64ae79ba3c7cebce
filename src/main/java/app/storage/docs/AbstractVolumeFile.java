/*
 * Base for storage volumes identified by a mount path, with an optional label and volume UUID.
 * getVolumeId turns the UUID into a numeric id. It takes the UUID from the field, or from the last
 * path segment under /storage/ or /mnt/media_rw/, and parses it with parseVolumeId. If that fails,
 * it falls back to a reflective platform call and then to the path's hash code.
 */
package app.storage.docs;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

import objects.BaseFile;

import storage.file.PathInfo;

public abstract class AbstractVolumeFile extends BaseFile implements PathInfo {
    /**
     * Matches ids such as 1A2B-3C4D; uuidPattern matches exactly 16 hex digits.
     */
    public static final Pattern volumeIdPattern = Pattern.compile("^[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}$");
    public static final Pattern uuidPattern = Pattern.compile("^[A-Fa-f0-9]{16}$");
    public String volumeLabel;
    public String volumeUuid;

    protected AbstractVolumeFile() {
        super((BaseFile) null);
    }

    protected AbstractVolumeFile(BaseFile parent) {
        super(parent);
    }

    /**
     * Returns null for a string that matches neither pattern, and a NumberFormatException is
     * swallowed the same way. Example: "1A2B-3C4D" gives 0x1A2B << 16 | 0x3C4D = 0x1A2B3C4D.
     */
    public static Long parseVolumeId(String str) {
        Long l = null;
        try {
            if (volumeIdPattern.matcher(str).matches()) {
                String[] split = str.split("-");
                l = Long.parseLong(split[0], 16) << 16 | Long.parseLong(split[1], 16);
            } else if (uuidPattern.matcher(str).matches()) {
                long j;
                if (str.length() == 16) {
                    // The 16 digits are parsed as two 8-digit halves so that each half fits in a
                    // long; a value with the top bit set, such as sixteen F digits, comes out as a
                    // negative long (here -1) instead of failing.
                    j = (Long.parseLong(str.substring(0, 8), 16) << 32) | Long.parseLong(str.substring(8, 16), 16);
                } else {
                    j = Long.parseLong(str, 16);
                }
                l = j;
            }
        } catch (NumberFormatException ignored) {
        }
        return l;
    }

    @Override
    public final boolean equals(Object obj) {
        return super.equals(obj) && (obj instanceof AbstractVolumeFile);
    }

    public final String getBaseName() {
        return this.volumeLabel;
    }

    @Override
    public final String getName() {
        String str = this.volumeLabel;
        // Falls back to the file's own name when no label is set.
        return str == null ? getFile().getName() : str;
    }

    @Override
    public final String getPath() {
        return this.path;
    }

    @Override
    public final String getState() {
        return null;
    }

    public final long getVolumeId() {
        String str = this.volumeUuid;
        String str2 = this.path;
        if (str == null) {
            String str3 = null;
            // A path counts only when its whole remainder after the prefix is an id, and the match
            // is cached in volumeUuid: /storage/1A2B-3C4D yields 1A2B-3C4D, while
            // /storage/1A2B-3C4D/DCIM matches neither pattern.
            if (str2.startsWith("/storage/")) {
                str3 = "/storage/";
            } else if (str2.startsWith("/mnt/media_rw/")) {
                str3 = "/mnt/media_rw/";
            }
            if (str3 != null) {
                String substring = str2.substring(str3.length());
                if (volumeIdPattern.matcher(substring).matches() || uuidPattern.matcher(substring).matches()) {
                    this.volumeUuid = substring;
                }
            }
        }
        String str4 = this.volumeUuid;
        Long l = str4 != null ? parseVolumeId(str4) : null;
        if (l == null) {
            try {
                // Reflective platform lookup; any failure here, including a missing method or a
                // non-Integer result, falls through to the path's hash code instead of throwing.
                Method method = Class.forName("android.os.FileUtils").getMethod("getFatVolumeId", String.class);
                method.setAccessible(true);
                l = ((Integer) method.invoke(null, str2)).longValue();
            } catch (Exception e) {
                l = (long) str2.hashCode();
            }
        }
        return l;
    }
}
