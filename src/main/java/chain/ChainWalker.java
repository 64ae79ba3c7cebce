package chain;

import fat.ClusterRun;
import fat.ExtentList;

/**
 * Walks the clusters of a run list in order, after skipping the first ones; past the last cluster
 * it returns the end-of-chain value.
 */
public final class ChainWalker {
    public final ClusterRun[] runs;
    public final int endOfChain;
    public int runIndex;
    public long offset;

    public ChainWalker(ExtentList list, int skip, int endOfChain) {
        this.runs = list.getExtents();
        this.endOfChain = endOfChain;
        this.offset = skip;
        while (runIndex < runs.length && offset >= runs[runIndex].getLength()) {
            offset -= runs[runIndex].getLength();
            runIndex++;
        }
    }

    public int next() {
        if (runIndex >= runs.length) {
            return endOfChain;
        }
        int cluster = (int) (runs[runIndex].getStart() + offset);
        if (++offset >= runs[runIndex].getLength()) {
            offset = 0;
            runIndex++;
        }
        return cluster;
    }
}
