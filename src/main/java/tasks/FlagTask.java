package tasks;

import android.view.View;

import app.ui.BaseRecyclerFragment;

/**
 * A Runnable that hands one boolean to its target; kind selects the task. Kind 3 shows (true) or
 * hides (false) the progress bar of a list fragment.
 */
public final class FlagTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public FlagTask(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public void run() {
        if (kind == 3) {
            final BaseRecyclerFragment fragment = (BaseRecyclerFragment) target;
            if (fragment.progressBar != null) {
                fragment.progressBar.setVisibility(flag ? View.VISIBLE : View.GONE);
            }
            // A finished listing shows its folder in the title line (breadcrumb).
            if (!flag && fragment instanceof app.ui.BaseFileFragment && fragment.getView() != null) {
                ((app.ui.BaseFileFragment) fragment).updateTitle();
            }
        }
    }
}
