/*
 * Base fragment for screens that show a RecyclerView and a progress bar, inflated from
 * getLayoutRes() and wired up in onCreateView. Subclasses choose a layout manager through
 * setupLayoutManager or createGridLayoutManager, and both strip divider decorations first. Work
 * posted from logError and scheduleRefresh goes through the shared executor, which onPause marks
 * as paused; onResume clears the flag, runs the pending list and empties it. Title, subtitle and
 * filesystem index come from the fragment arguments, and the title and subtitle are pushed to the
 * action bar or the parent's toolbar on every start.
 */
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.log.DeferredExecutor;
import app.log.LogUtil;
import callback.BaseCallback;
import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.importer.R;
import fat.CorruptionException;
import tasks.FlagTask;

import java.util.ArrayList;
import java.util.logging.Level;

public abstract class BaseRecyclerFragment extends androidx.fragment.app.Fragment implements ItemActionListener, BaseCallback {
    public static final int DEFAULT_INDEX = 0;

    /**
     * Shared by logError and scheduleRefresh; onResume drains its pending list, so anything queued
     * there runs once the fragment is back in the foreground.
     */
    public final DeferredExecutor executor = new DeferredExecutor();
    public RecyclerView recyclerView;
    public ProgressBar progressBar;

    /**
     * Removes only DividerItemDecoration instances and leaves other decorations attached. It walks
     * from the last index down, so each removal shifts only entries that were already checked.
     */
    public static void removeItemDecorations(RecyclerView recyclerView) {
        for (int i = recyclerView.getItemDecorationCount(); --i >= 0; ) {
            if (recyclerView.getItemDecorationAt(i) instanceof DividerItemDecoration) {
                final int count = recyclerView.getItemDecorationCount();
                if (i < 0 || i >= count) {
                    throw new IndexOutOfBoundsException(i + " is an invalid index for size " + count);
                }
                recyclerView.removeItemDecoration(recyclerView.getItemDecorationAt(i));
            }
        }
    }

    @Override
    public void logError(final String msg, final Throwable throwable) {
        // Only corruption errors go to Crashlytics, but every error still goes to the local log
        // below.
        if (throwable instanceof CorruptionException) {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
        LogUtil.appendRecord(Level.WARNING, getClass().getSimpleName(), msg, throwable);
        // The snackbar goes through the executor and is skipped if the fragment is not attached to
        // a MainActivity when the task runs.
        executor.execute(() -> {
            final MainActivity activity = getMainActivity();
            if (activity != null) {
                // Example: msg "Read failed" with a throwable whose message is "EOF" shows "Read
                // failed: EOF".
                activity.showSnackError(throwable == null ? msg : msg + ": " + throwable.getMessage());
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The back arrow is shown on every screen except StorageFragment.
        updateActionBar(getTitle(), getSubtitle(), !(this instanceof StorageFragment));
    }

    public final int getFsIndex() {
        final BaseBundle arguments = getArguments();
        // Missing arguments and a missing fsIndex key both yield index 0.
        return arguments == null ? DEFAULT_INDEX : arguments.getInt("fsIndex", DEFAULT_INDEX);
    }

    public final MainActivity getMainActivity() {
        return getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
    }

    public int getLayoutRes() {
        return R.layout.fragment_main;
    }

    public int getScreenWidthDp(Configuration conf) {
        return conf.screenWidthDp;
    }

    public String getSubtitle() {
        final BaseBundle arguments = getArguments();
        return arguments == null ? null : arguments.getString("subtitle");
    }

    public String getTitle() {
        final BaseBundle arguments = getArguments();
        // Falls back to the app name only when the key is absent; a title key stored with a null
        // value returns null.
        return arguments == null || !arguments.containsKey("title") ? getString(R.string.app_name) :
                                  arguments.getString("title");
    }

    public final Toolbar getToolbar() {
        androidx.fragment.app.Fragment parent = getParentFragment();
        // Only nested fragments get a toolbar here, and requireView throws if the parent has no
        // view yet.
        return parent == null ? null : (Toolbar) parent.requireView().findViewById(R.id.toolbar);
    }

    public boolean useGridLayout() {
        return false;
    }

    public void popBackStackIfNeeded() {
        // Popping after the state is saved would throw IllegalStateException, so in that case the
        // pop is skipped.
        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            getParentFragmentManager().popBackStack();
        }
    }

    public void scheduleRefresh(boolean isFsMounted) {
        executor.execute(new FlagTask(3, this, isFsMounted));
    }

    public GridLayoutManager createGridLayoutManager(int i, int minSpanCount) {
        final int screenWidthDp = getScreenWidthDp(requireContext().getResources().getConfiguration());
        // The span count is the screen width divided by i, never below minSpanCount. For example,
        // 600 dp with i = 150 gives 4 spans, but minSpanCount 5 gives 5. An i of 0 throws
        // ArithmeticException.
        final int erAxis = Math.max(screenWidthDp / i, minSpanCount);
        final GridLayoutManager manager = new GridLayoutManager(requireContext(), erAxis);
        recyclerView.setLayoutManager(manager);
        // Dividers are removed after the grid is set, so grid screens keep no list dividers.
        removeItemDecorations(recyclerView);
        return manager;
    }

    public final LinearLayoutManager setupLayoutManager(boolean addDecoration) {
        final RecyclerView view = recyclerView;
        final Context context = requireContext();
        // Clearing first keeps repeated calls from stacking several dividers.
        removeItemDecorations(view);
        if (addDecoration) {
            view.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        }
        final LinearLayoutManager manager;
        // A two-span grid is used only in landscape when useGridLayout() returns false; every
        // other case gets a vertical list.
        if (useGridLayout()
                || context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            manager = new LinearLayoutManager(context);
        } else {
            manager = new GridLayoutManager(context, 2);
        }
        view.setLayoutManager(manager);
        return manager;
    }

    public void initLayoutManager() {
        setupLayoutManager(true);
    }

    public void updateActionBar(String title, String subtitle, boolean showBack) {
        // Top-level fragments write to the activity's support action bar, which requires an
        // AppCompatActivity. Nested fragments write to the parent fragment's toolbar.
        if (getParentFragment() == null) {
            androidx.appcompat.app.ActionBar actionBarImpl = ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar();
            if (actionBarImpl != null) {
                actionBarImpl.setTitle(title);
                actionBarImpl.setSubtitle(subtitle);
                actionBarImpl.setDisplayHomeAsUpEnabled(showBack);
            }
        } else {
            final Toolbar toolbar = getToolbar();
            if (toolbar != null) {
                toolbar.setTitle(title);
                toolbar.setSubtitle(subtitle);
                toolbar.setNavigationIcon(
                        showBack ? androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_back_white_24dp, null) : null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutRes(), container, false);
        recyclerView = rootView.findViewById(R.id.recycler);
        progressBar = rootView.findViewById(R.id.progress);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (recyclerView != null) {
            // Detaching the adapter lets the RecyclerView release its item views when the
            // fragment's view is destroyed.
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        executor.paused = true;
    }

    public void mount(final IFileSystem fileSystem) {
        // The default ignores the file system and only leaves the current screen.
        popBackStackIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        executor.paused = false;
        // Queued tasks run in list order, and the list is cleared afterwards so they do not run
        // again on the next resume.
        final ArrayList<Runnable> runnables = executor.pending;
        for (Runnable runnable : runnables) {
            runnable.run();
        }
        runnables.clear();
    }
}
