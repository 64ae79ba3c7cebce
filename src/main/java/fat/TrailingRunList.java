/*
 * Lets RunList.setRange rebuild a stretch of runs in place over a view of its list. Null slots
 * after the last run count as free, addRun fills them before growing the list, and trimTail drops
 * those left unused.
 */
package fat;

import java.util.List;

/**
 * Run list whose trailing slots may be null; null slots past the last run are treated as absent.
 */
public final class TrailingRunList extends RunList {
    public TrailingRunList(List<BitmapCursor> runs) {
        super(runs);
    }

    @Override
    public void addRun(BitmapCursor run) {
        int lastIndex = lastIndex();
        // The two indices agree only when no null slot trails the last run.
        if (super.lastIndex() == lastIndex) {
            super.addRun(run);
        } else {
            this.runs.set(lastIndex + 1, run);
        }
    }

    @Override
    public int lastIndex() {
        int lastIndex = super.lastIndex();
        while (lastIndex >= 0 && runs.get(lastIndex) == null) lastIndex--;
        return lastIndex;
    }

    @Override
    public void removeRun(int i) {
        // Removing the last run only nulls its slot, so the view keeps its size.
        if (i == lastIndex()) {
            runs.set(i, null);
        } else {
            super.removeRun(i);
        }
    }

    public static void trimTail(TrailingRunList tailRuns) {
        int tail = tailRuns.runs.size();
        for(int idx = tail - 1; idx >= 0; idx--) {
            if (tailRuns.runs.get(idx) != null) break;
            tailRuns.runs.remove(idx);
        }
    }
}
