package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.o4_2;
import androidx.lifecycle.g0_2;

import analytics.EventCollector;
import analytics.EventDispatch;
import analytics.EventTime;

import app.profile.AppProfile;
import app.thumbnail.TextureViewLoader;
import app.ui.FileLabel;
import app.ui.PlaylistDialogFragment;
import app.util2.AppUtils;

import async.TaskRunnable;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.lorsalor.explorer.SnackActionProgress;
import com.lorsalor.widget.SnackContainer;
import com.lanmebex.nexususb.importer.R;

import compat.ActivityHelper;
import compat.ActivityRelauncher;
import compat.RecreationCallbacks;

import dispatch.IndexedTask;

import drag.DragHelper;

import endicon.DropdownHandler;
import endicon.EndIconHandler;

import entries.InstallEntry;
import entries.InstallStatus;

import exec.SerialExecutor;

import function.Invokable;

import installs.InstallationManager;

import jobs.DelayedJob;
import jobs.Job;

import observe.ObservedValue;
import observe.ObserverEntry;
import observe.ObserverTarget;

import sheet.SettleTask;

import storage.file.FileNode;

import support.ModeSettings;

import sync.PendingCounter;

import ui.photo.RegionImageDecoder;

import worker.WorkController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * One Runnable serves many small tasks: c picks the branch, and X is cast to the type that branch
 * needs, so a mismatched pair throws ClassCastException. Any c not listed, including 13, reaches
 * default and needs a RegionImageDecoder.
 */
public final class d_2 implements Runnable {
    public final int c;
    public final Object X;

    public d_2(int type, Object target) {
        this.c = type;
        this.X = target;
    }

    /**
     * Counts one completion under the counter's lock and does nothing once cancelled. With
     * remaining at 2, the second call finishes. Going below zero reports an IllegalStateException
     * instead.
     */
    private final void a() {
        PendingCounter counter = (PendingCounter) this.X;
        synchronized (counter.lock) {
            if (!counter.cancelled) {
                long remaining = counter.remaining - 1;
                counter.remaining = remaining;
                if (remaining <= 0) {
                    if (remaining < 0) {
                        counter.fail(new IllegalStateException());
                    } else {
                        counter.finish();
                    }
                }
            }
        }
    }

    /**
     * Under InstallationManager.LOCK, an entry still NOT_GENERATED or ATTEMPT_MIGRATION gets an
     * id, is marked UNREGISTERED and is stored.
     */
    private final void b() {
        InstallationManager manager = (InstallationManager) this.X;
        Object lock = InstallationManager.LOCK;
        InstallEntry entry;
        synchronized (InstallationManager.LOCK) {
            AppProfile profile = manager.app;
            profile.ensureActive();
            com.google.android.gms.internal.measurement.u_2 guard = com.google.android.gms.internal.measurement.u_2.c(profile.context);
            try {
                entry = manager.store.u();
                InstallStatus notGenerated = InstallStatus.NOT_GENERATED;
                InstallStatus status = entry.status;
                if (status == notGenerated || status == InstallStatus.ATTEMPT_MIGRATION) {
                    String id = manager.createId(entry);
                    com.google.android.gms.internal.measurement.u_2 store = manager.store;
                    o4_2 builder = new o4_2(entry);
                    builder.a = id;
                    builder.j(InstallStatus.UNREGISTERED);
                    entry = builder.g();
                    store.q(entry);
                }
            } finally {
                // guard.v() runs even when reading or storing throws.
                if (guard != null) {
                    guard.v();
                }
            }
        }
        // Publishing and scheduling happen after the lock is released, so neither runs while
        // holding InstallationManager.LOCK.
        manager.publishEntry(entry);
        manager.executor.execute(new TaskRunnable(2, manager, false));
    }

    @Override
    public final void run() {
        boolean legacyRelaunch = false;
        switch (this.c) {
            case 0:
                ((o_2) this.X).invalidateOptionsMenu();
                return;
            case 1:
                n pendingHolder = (n) this.X;
                Runnable runnable = pendingHolder.X;
                // The pending runnable runs once and is then cleared. If it throws, it stays set.
                if (runnable != null) {
                    runnable.run();
                    pendingHolder.X = null;
                    return;
                }
                return;
            case 2:
                q_2.a((q_2) this.X);
                return;
            case 3:
                r_2 reporter = (r_2) this.X;
                AppUtils.checkParameterNotNull(reporter, "this$0");
                synchronized (reporter.f) {
                    // a is cleared every time. The invoke happens only when c is 0 and b is false.
                    reporter.a = false;
                    if (reporter.c == 0 && !reporter.b) {
                        ((Invokable) reporter.e).invoke();
                        reporter.a();
                    }
                }
                return;
            case 4:
                // Recreates the activity unless it is finishing.
                Activity activity = (Activity) this.X;
                Object helperState = ActivityHelper.holder;
                if (!activity.isFinishing()) {
                    int sdk = Build.VERSION.SDK_INT;
                    boolean recreated = true;
                    // API 28 and up always use plain recreate(). Below that, the reflective path
                    // needs relaunchMethod on API 26 or 27, and at least one stop method on every
                    // level.
                    if (sdk < 28) {
                        Class threadClass = ActivityRelauncher.threadClass;
                        if (sdk == 26 || sdk == 27) {
                            legacyRelaunch = true;
                        }
                        if (!legacyRelaunch || ActivityRelauncher.relaunchMethod != null) {
                            if (!(ActivityRelauncher.secondaryStopMethod == null && ActivityRelauncher.primaryStopMethod == null)) {
                                // Relaunch through the main thread on API 26/27, otherwise recreate while the callbacks are registered.
                                try {
                                    Object token = ActivityRelauncher.tokenField.get(activity);
                                    if (token != null) {
                                        Object mainThread = ActivityRelauncher.mainThreadField.get(activity);
                                        if (mainThread != null) {
                                            Application application = activity.getApplication();
                                            RecreationCallbacks callbacks = new RecreationCallbacks(activity);
                                            // The callbacks are registered before recreating. The
                                            // finally block posts their removal even when the call
                                            // throws.
                                            application.registerActivityLifecycleCallbacks(callbacks);
                                            Handler handler = ActivityRelauncher.mainHandler;
                                            handler.post(new androidx.appcompat.widget.j_2(callbacks, token, 1));
                                            try {
                                                if (sdk == 26 || sdk == 27) {
                                                    Method method = ActivityRelauncher.relaunchMethod;
                                                    // The nine arguments are passed by position, so
                                                    // their order must match the reflected method's
                                                    // parameters.
                                                    Object[] args = new Object[9];
                                                    args[0] = token;
                                                    args[1] = null;
                                                    args[2] = null;
                                                    args[3] = 0;
                                                    Boolean falseValue = Boolean.FALSE;
                                                    args[4] = falseValue;
                                                    args[5] = null;
                                                    args[6] = null;
                                                    args[7] = falseValue;
                                                    args[8] = falseValue;
                                                    method.invoke(mainThread, args);
                                                } else {
                                                    activity.recreate();
                                                }
                                            } finally {
                                                handler.post(new androidx.appcompat.widget.j_2(application, callbacks, 2));
                                            }
                                            return;
                                        }
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                    } else {
                        Class threadClass = ActivityRelauncher.threadClass;
                        activity.recreate();
                        return;
                    }
                    // Any reflective failure or missing piece ends here in a plain recreate().
                    recreated = false;
                    if (!recreated) {
                        activity.recreate();
                        return;
                    }
                    return;
                }
                return;
            case 5:
                View view = (View) this.X;
                ((InputMethodManager) view.getContext().getSystemService("input_method")).showSoftInput(view, 0);
                return;
            case 6:
                g0_2 lifecycleOwner = (g0_2) this.X;
                g0_2 sharedOwner = g0_2.Y0;
                AppUtils.checkParameterNotNull(lifecycleOwner, "this$0");
                // ON_PAUSE is dispatched first, so when X and c are both 0, one run sends ON_PAUSE
                // and then ON_STOP. ON_STOP also requires Y.
                if (lifecycleOwner.X == 0) {
                    lifecycleOwner.Y = true;
                    lifecycleOwner.V0.j1(androidx.lifecycle.m_2.ON_PAUSE);
                }
                if (lifecycleOwner.c == 0 && lifecycleOwner.Y) {
                    lifecycleOwner.V0.j1(androidx.lifecycle.m_2.ON_STOP);
                    lifecycleOwner.Z = true;
                    return;
                }
                return;
            case 7:
                h_2.w(this.X);
                int mode = ModeSettings.defaultMode;
                throw null;
            case 8:
                EventCollector collector = (EventCollector) this.X;
                EventTime eventTime = collector.currentEventTime();
                // The event is sent before the listeners are released, so they still receive it.
                collector.sendEvent(eventTime, 1028, new EventDispatch(eventTime, 2));
                collector.listeners.release();
                return;
            case 9:
                ObserverEntry observerEntry = (ObserverEntry) this.X;
                // removed makes repeat runs a no-op. detach happens only when a target is set.
                if (!observerEntry.removed) {
                    ObserverTarget target = observerEntry.target;
                    if (target != null) {
                        target.detach(observerEntry.key);
                    }
                    observerEntry.owner.entries.remove(observerEntry);
                    observerEntry.removed = true;
                    return;
                }
                return;
            case 10:
                ((ObservedValue) this.X).set(null);
                return;
            case 11:
                a();
                return;
            case 12:
                WorkController controller = (WorkController) this.X;
                // Queued on the controller's executor instead of running here.
                IndexedTask task = new IndexedTask(18, controller);
                ((SerialExecutor) controller.executor).submit(task);
                return;
            case 14:
                SettleTask settleTask = (SettleTask) this.X;
                // posted is cleared first, so this task counts as not pending while it runs.
                settleTask.posted = false;
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) settleTask.behavior;
                DragHelper dragHelper = sideSheetBehavior.i;
                // Settling continues while the drag helper reports progress. Otherwise only h
                // equal to 2 leads to s(targetState).
                if (dragHelper != null && dragHelper.continueSettling()) {
                    settleTask.settleTo(settleTask.targetState);
                    return;
                } else if (sideSheetBehavior.h == 2) {
                    sideSheetBehavior.s(settleTask.targetState);
                    return;
                } else {
                    return;
                }
            case 15:
                ((EndIconHandler) this.X).setActive(true);
                return;
            case 16:
                DropdownHandler dropdownHandler = (DropdownHandler) this.X;
                boolean isPopupShowing = dropdownHandler.textView.isPopupShowing();
                // popupShowing is stored only after applyPopupState, so during that call it still
                // holds the previous value.
                dropdownHandler.applyPopupState(isPopupShowing);
                dropdownHandler.popupShowing = isPopupShowing;
                return;
            case 17:
                b();
                return;
            case 18:
                TextureViewLoader textureViewLoader = (TextureViewLoader) this.X;
                TextureView textureView = textureViewLoader.textureView;
                // complete() is called on both paths. Without a view, the bitmap is null.
                if (textureView == null) {
                    textureViewLoader.bitmap = null;
                    textureViewLoader.complete();
                    return;
                }
                textureViewLoader.bitmap = textureView.getBitmap();
                textureViewLoader.complete();
                return;
            case 19:
                AppUtils.removeFromParent((TextureView) this.X);
                return;
            case 20:
                PlaylistDialogFragment playlistDialogFragment = (PlaylistDialogFragment) this.X;
                ArrayList playlists = playlistDialogFragment.playlistLoader.getPlaylists();
                // Room for every playlist plus the trailing "new playlist" label.
                ArrayList labels = new ArrayList(playlists.size() + 1);
                Iterator it = playlists.iterator();
                while (it.hasNext()) {
                    labels.add(new FileLabel((FileNode) it.next()));
                }
                labels.add(playlistDialogFragment.i0(R.string.newPlayList));
                // Cleared before refilling, so the adapter never holds old and new entries
                // together.
                playlistDialogFragment.playlistAdapter.clear();
                playlistDialogFragment.playlistAdapter.addAll(labels);
                playlistDialogFragment.playlistAdapter.notifyDataSetChanged();
                return;
            case 21:
                SnackActionProgress snackActionProgress = (SnackActionProgress) this.X;
                int state = SnackActionProgress.STATE_NONE;
                SnackContainer.dismissSnack(snackActionProgress);
                return;
            case 22:
                Job job = (DelayedJob) this.X;
                int counter = DelayedJob.counter;
                // state is set to 1 before run(), so a job still at state 0 runs at most once
                // through this branch.
                if (job.state == 0) {
                    job.state = 1;
                    job.run();
                    return;
                }
                return;
            default:
                ((RegionImageDecoder) this.X).release();
                return;
        }
    }
}
