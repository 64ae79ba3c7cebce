package app.ui;

import android.view.View;

/**
 * A file-system fragment showing a plain list (the audio library categories).
 */
public abstract class BaseListFragment<T> extends BaseFileFragment<T> {

    /** Shows (true) or hides the progress bar while the list loads. */
    public final void setLoading(boolean loading) {
        scheduleRefresh(loading);
    }

    public final void setListVisible(boolean visible) {
        recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The key of this fragment's view model: its file-system slot. */
    public final int getViewModelKey() {
        return getFsIndex();
    }
}
