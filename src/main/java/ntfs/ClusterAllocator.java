package ntfs;

import buffers.ClusterRunSource;
import fat.ClusterRun;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import lombok.SneakyThrows;

/**
 * In-memory map of the volume's clusters: those in use on disk plus those handed to streams that
 * have not yet been written back. Streams grow from here; the volume marks $Bitmap when they
 * are flushed.
 */
public final class ClusterAllocator {
    public final BitSet used;
    public final int clusters;
    /** Where the last allocation ended; the next one searches from there. */
    public int next;

    public ClusterAllocator(BitSet used, int clusters) {
        this.used = used;
        this.clusters = clusters;
    }

    /**
     * Appends runs to the stream until it covers length bytes, continuing after its last run when
     * that is free.
     */
    @SneakyThrows
    public synchronized void resize(ClusterRunSource stream, long length) {
        final int blockSize = stream.getBlockSize();
        long needed = (length + blockSize - 1) / blockSize - ClusterRun.sumLengths(stream.clusterRuns);
        if (needed <= 0) {
            return;
        }
        final ClusterRun[] current = stream.clusterRuns;
        int from = current.length == 0 ? next : (int) current[current.length - 1].getEnd();
        final ArrayList<ClusterRun> runs = new ArrayList<>(2);
        boolean wrapped = false;
        while (needed > 0) {
            int start = used.nextClearBit(from);
            if (start >= clusters) {
                if (wrapped) {
                    freeClusters(runs);
                    throw new IOException("Disk full");
                }
                wrapped = true;
                from = 0;
                continue;
            }
            int end = used.nextSetBit(start);
            end = (int) Math.min(end < 0 || end > clusters ? clusters : end, start + needed);
            used.set(start, end);
            runs.add(new ClusterRun(start, end - start));
            needed -= end - start;
            from = end;
        }
        next = from;
        stream.appendRuns(runs);
    }

    public synchronized void freeClusters(List<ClusterRun> runs) {
        for (ClusterRun run : runs) {
            used.clear((int) run.getStart(), (int) run.getEnd());
        }
    }

    public void release(List<ClusterRun> runs) {
        freeClusters(runs);
    }
}
