/*
 * Keeps a file's ClusterRun extents in a growable array. addExtent appends one run at a time,
 * getExtents and clone hand out copies, and equality compares the runs element by element.
 */
package fat;

import java.util.Arrays;

/**
 * Mutable wrapper around an array of extents.
 */
public final class ExtentList {
    public ClusterRun[] extents;

    public ExtentList(ClusterRun[] extents) {
        this.extents = extents;
    }

    public void addExtent(int clusterCount, long startCluster) {
        // A null array becomes a one-element array; otherwise the array is copied one slot larger,
        // so each add costs time proportional to the count.
        if (extents == null) {
            extents = new ClusterRun[] { new ClusterRun(startCluster, clusterCount)};
        } else {
            extents = Arrays.copyOf(extents, extents.length + 1);
            extents[extents.length-1] = new ClusterRun(startCluster, clusterCount);
        }
    }

    public ClusterRun[] getExtents() {
        // Copies only the array, so the ClusterRun objects stay shared with this list, unlike
        // clone.
        return Arrays.copyOf(extents, extents.length);
    }


    public long totalLength() {
        return ClusterRun.sumLengths(extents);
    }

    public Object clone() {
        ClusterRun[] newRuns = new ClusterRun[extents.length];
        for(int i = 0; i < extents.length; i++) {
            ClusterRun run = extents[i].clone();
            newRuns[i] = run;
        }
        return new ExtentList(newRuns);
    }

    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof ExtentList) {
            ExtentList other = (ExtentList) obj;
            return Arrays.equals(this.extents, other.extents);
        }
        return false;

    }

    public String toString() {
        return Arrays.toString(extents);
    }
}
