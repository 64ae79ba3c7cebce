/*
 * Immutable record of one parsed entry: a timestamp, an ExFatRootDir, its EntryData, two doubles
 * named ratio and scale, and an integer level, all set once by the constructor.
 */
package app.parse;

import filesystem.ExFatRootDir;

public final class ParsedEntry {
    public final long timestamp;
    public final ExFatRootDir root;
    public final EntryData entry;
    public final double ratio;
    public final double scale;
    public final int level;

    public ParsedEntry(long ts, ExFatRootDir root, EntryData e, double ratio,
            double scale, int level) {
        this.timestamp = ts;
        this.root = root;
        this.entry = e;
        this.ratio = ratio;
        this.scale = scale;
        this.level = level;
    }
}
