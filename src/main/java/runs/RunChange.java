package runs;

import java.util.ArrayList;

import fat.ClusterRun;

/**
 * The clusters by which a stream's runs differ from those its record lists. With shrinks set
 * they were newly taken and are marked in the volume bitmap; otherwise they were let go and are
 * cleared and freed.
 */
public final class RunChange {

    public final ArrayList<ClusterRun> runs;
    public final boolean shrinks;

    public RunChange() {
        this(4, 1);
    }

    public RunChange(int capacity, int taken) {
        runs = new ArrayList<>(Math.max(capacity, 1));
        shrinks = taken != 0;
    }
}
