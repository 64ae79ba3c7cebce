package app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.crash.analytics.CrashReporter;
import app.log.DeferredExecutor;
import app.log.LogUtil;
import app.storage.docs.ZipEntryReflection;
import callback.BaseCallback;
import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.importer.R;
import compat.CompatActivity;
import compat.DecorActionBar;
import decoration.DividerDecoration;
import fat.CorruptionException;
import res.DrawableLoader;
import tasks.FlagTask;
import viewutil.ViewUtil;

import java.util.ArrayList;
import java.util.logging.Level;

public abstract class BaseRecyclerFragment extends androidx.fragment.app.r_2 implements ItemActionListener, BaseCallback {
    public static final int DEFAULT_INDEX = 0;

    public final DeferredExecutor executor = new DeferredExecutor();
    public RecyclerView recyclerView;
    public ProgressBar progressBar;

    /**
     * Removes only DividerDecoration instances and leaves other decorations attached. It walks
     * from the last index down, so each removal shifts only entries that were already checked.
     */
    public static void removeItemDecorations(RecyclerView recyclerView) {
        for (int i = recyclerView.getItemDecorationCount(); --i >= 0; ) {
            if (recyclerView.M(i) instanceof DividerDecoration) {
                final int count = recyclerView.getItemDecorationCount();
                // Re-reads the count on every pass, so an index that has gone stale throws instead
                // of removing the wrong decoration.
                if (i < 0 || i >= count) {
                    throw new IndexOutOfBoundsException(i + " is an invalid index for size " + count);
                }
                recyclerView.Y(recyclerView.M(i));
            }
        }
    }

    @Override
    public void logError(final String msg, final Throwable throwable) {
        // Every error is logged at WARNING, and only CorruptionException is also sent to the crash
        // reporter.
        if (throwable instanceof CorruptionException) {
            CrashReporter.getInstance().recordException(throwable);
        }
        LogUtil.appendRecord(Level.WARNING, getClass().getSimpleName(), msg, throwable);
        // Goes through the executor, whose pending runnables y0 replays after a pause.
        executor.execute(new androidx.emoji2.text.o_2(this, throwable, msg, 12));
    }

    @Override
    public void A0() {
        super.A0();
        // StorageFragment never shows a back or up indicator, and every other subclass does.
        updateActionBar(getTitle(), getSubtitle(), !(this instanceof StorageFragment));
    }

    /**
     * Falls back to index 0 both when there are no arguments and when "fsIndex" is absent.
     */
    public final int getFsIndex() {
        final BaseBundle arguments = V0;
        return arguments == null ? DEFAULT_INDEX : arguments.getInt("fsIndex", DEFAULT_INDEX);
    }

    public int getLayoutRes() {
        return R.layout.fragment_main;
    }

    public int getScreenWidthDp(Configuration conf) {
        return conf.screenWidthDp;
    }

    public String getSubtitle() {
        final BaseBundle arguments = V0;
        return arguments == null ? null : arguments.getString("subtitle");
    }

    public String getTitle() {
        final BaseBundle arguments = V0;
        // app_name is used only when the key is absent. A "title" key stored with a null value
        // yields null.
        return arguments == null || !arguments.containsKey("title") ? i0(R.string.app_name) :
                                  arguments.getString("title");
    }

    public final Toolbar getToolbar() {
        // Returns null when k1 is null. Otherwise the toolbar is looked up in the view of k1.
        androidx.fragment.app.r_2 parent = k1;
        return parent == null ? null : (Toolbar) parent.v1.findViewById(R.id.toolbar);
    }

    public boolean useGridLayout() {
        return false;
    }

    public void popBackStackIfNeeded() {
        if (i1 != null && a1 && (h1 == null || !h1.N())) {
            androidx.fragment.app.l0_2 transaction = d0();
            transaction.w(new androidx.fragment.app.k0_2(transaction, -1, 0), false);
        }
    }

    public void scheduleRefresh(boolean isFsMounted) {
        executor.execute(new FlagTask(3, this, isFsMounted));
    }

    /**
     * Columns are the screen width in dp divided by i, rounded down, but never fewer than
     * minSpanCount. For example, 600dp / 150 gives 4, and 200dp / 150 gives 1, which is raised to
     * a minSpanCount of 2. If i is 0, this throws ArithmeticException.
     */
    public GridLayoutManager createGridLayoutManager(int i, int minSpanCount) {
        final int screenWidthDp = getScreenWidthDp(a0().getResources().getConfiguration());
        final int erAxis = Math.max(screenWidthDp / i, minSpanCount);
        a0();
        final GridLayoutManager manager = new GridLayoutManager(erAxis);
        recyclerView.setLayoutManager(manager);
        // Dividers are stripped after the grid is installed, so the grid never draws them.
        removeItemDecorations(recyclerView);
        return manager;
    }

    public final LinearLayoutManager setupLayoutManager(boolean addDecoration) {
        final RecyclerView view = recyclerView;
        final Context context = a0();
        // Existing dividers are cleared first, so repeated calls never stack more than one.
        removeItemDecorations(view);
        if (addDecoration) {
            view.g(new DividerDecoration(context));
        }
        final LinearLayoutManager manager;
        // Two columns are used only in landscape when useGridLayout() returns false. Every other
        // case gets a single-column list.
        if (useGridLayout()
                || context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            manager = new LinearLayoutManager(1);
        } else {
            manager = new GridLayoutManager(2);
        }
        view.setLayoutManager(manager);
        return manager;
    }

    public void initLayoutManager() {
        setupLayoutManager(true);
    }

    public void updateActionBar(String title, String subtitle, boolean showBack) {
        // When k1 is null, the activity's support action bar is updated. Otherwise the toolbar
        // found through getToolbar() is updated, and nothing happens if it is missing.
        if (k1 == null) {
            ZipEntryReflection actionBarImpl = ((CompatActivity) H0()).getSupportBar();
            if (actionBarImpl != null) {
                DecorActionBar actionBar = (DecorActionBar) actionBarImpl;
                androidx.appcompat.widget.k4_2 titleWrapper =
                        (androidx.appcompat.widget.k4_2) actionBar.decorToolbar;
                // The flag is set before the title write, so the check below always passes and the
                // pane title is always updated.
                titleWrapper.g = true;
                titleWrapper.h = title;
                // Bit 8 of the display options enables the title and subtitle.
                if ((titleWrapper.b & 8) != 0) {
                    final Toolbar toolbar = titleWrapper.a;
                    toolbar.setTitle(title);
                    if (titleWrapper.g) {
                        ViewUtil.setPaneTitle(toolbar.getRootView(), title);
                    }
                }
                androidx.appcompat.widget.k4_2 subtitleWrapper =
                        (androidx.appcompat.widget.k4_2) actionBar.decorToolbar;
                subtitleWrapper.i = subtitle;
                if ((subtitleWrapper.b & 8) != 0) {
                    subtitleWrapper.a.setSubtitle(subtitle);
                }
                actionBarImpl.setHomeAsUpEnabled(showBack);
            }
        } else {
            final Toolbar toolbar = getToolbar();
            if (toolbar != null) {
                toolbar.setTitle(title);
                toolbar.setSubtitle(subtitle);
                // A null icon removes the navigation button when showBack is false.
                toolbar.setNavigationIcon(
                        showBack ? DrawableLoader.getDrawable(f0(), R.drawable.ic_arrow_back_white_24dp, null) : null);
            }
        }
    }

    @Override
    public View q0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(getLayoutRes(), container, false);
        recyclerView = rootView.findViewById(R.id.recycler);
        progressBar = rootView.findViewById(R.id.progress);
        return rootView;
    }

    @Override
    public void r0() {
        super.r0();
        if (recyclerView != null) {
            // Detaching the adapter when the view is destroyed drops its hold on the old
            // RecyclerView.
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public void v0() {
        super.v0();
        // While paused, the executor's work waits in pending until y0.
        executor.paused = true;
    }

    public void mount(final IFileSystem fileSystem) {
        popBackStackIfNeeded();
    }

    @Override
    public void y0() {
        super.y0();
        executor.paused = false;
        // Queued runnables run in order on the calling thread, and then the list is emptied.
        final ArrayList<Runnable> runnables = executor.pending;
        for (Runnable runnable : runnables) {
            runnable.run();
        }
        runnables.clear();
    }
}
