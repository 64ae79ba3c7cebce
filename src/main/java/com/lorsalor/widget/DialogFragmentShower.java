package com.lorsalor.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import ui.photo.ActivityTask;
import ui.photo.FragmentDialogTask;

/**
 * Shows dialogs asked for from any thread on the resumed activity; while no activity is resumed
 * they wait.
 */
public final class DialogFragmentShower implements Runnable {
    public Activity activity;
    public final ArrayList<ActivityTask> pending = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public synchronized void show(DialogFragment dialog, String tag) {
        pending.add(new FragmentDialogTask(dialog, tag));
        runOrPost();
    }

    public synchronized void show(android.app.DialogFragment dialog, String tag) {
        pending.add(new FragmentDialogTask(dialog, tag));
        runOrPost();
    }

    /** Posts the pending tasks to the main thread when an activity is there to show them. */
    public synchronized void runOrPost() {
        if (activity != null && !pending.isEmpty()) {
            handler.post(this);
        }
    }

    @Override
    public void run() {
        final ArrayList<ActivityTask> tasks;
        final Activity target;
        synchronized (this) {
            target = activity;
            if (target == null) {
                return;
            }
            tasks = new ArrayList<>(pending);
            pending.clear();
        }
        for (ActivityTask task : tasks) {
            task.show2(target);
        }
    }
}
