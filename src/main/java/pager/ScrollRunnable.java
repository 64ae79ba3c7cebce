/*
 * Holds a position and a target so that a call of f0 with that position can run later as a
 * Runnable. The target is either a RecyclerView or a picker's R1 list, depending on which
 * constructor built it.
 */
package pager;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.l_2;

public final class ScrollRunnable implements Runnable {
    // 0 scrolls the given RecyclerView, anything else the picker's list.
    public final int kind;
    public final int position;
    public final Object target;

    /**
     * Sets kind 0, so run calls f0 directly on this RecyclerView.
     */
    public ScrollRunnable(int position, RecyclerView recyclerView) {
        this.kind = 0;
        this.target = recyclerView;
        this.position = position;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ((RecyclerView) this.target).f0(this.position);
                break;
            default:
                ((l_2) this.target).R1.f0(this.position);
                break;
        }
    }

    /**
     * Sets kind 1, so run goes through the picker's R1 field each time it runs.
     */
    public ScrollRunnable(l_2 picker, int position) {
        this.kind = 1;
        this.target = picker;
        this.position = position;
    }
}
