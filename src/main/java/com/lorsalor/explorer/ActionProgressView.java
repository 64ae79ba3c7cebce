/*
 * A progress panel for an ImportTask that binds its child views after inflation, then refreshes
 * itself as a Runnable. Each refresh updates the bar, labels and transfer rate and re-posts itself
 * every 500 ms until the task is complete or cancelled. The button cancels a running task, or
 * calls the snackbar once the task has finished. The task and snackbar fields must be set before
 * the view is attached or clicked.
 */
package com.lorsalor.explorer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.lanmebex.nexususb.importer.R;

import importer.ByteProgress;
import importer.ImportTask;
import importer.TaskProgress;
import animation.Fadeable;
import progress.ProgressSample;
import util.Strings;

public class ActionProgressView extends RelativeLayout implements Fadeable, Runnable, View.OnClickListener {
    public ImportTask task;
    public BaseTransientBottomBar snackbar;
    public TextView actionText;
    public TextView currentText;
    public TextView remainingText;
    public TextView rateText;
    public ProgressBar progressBar;
    public Button button;
    /**
     * The sample shown last; the label is rewritten only when the task holds a different sample
     * object, compared by reference.
     */
    public ProgressSample lastSample;

    public ActionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void fadeOut(int delay, int duration) {
        // Alpha is reset before animating so each fade covers the full range, whatever the current
        // alpha.
        setAlpha(1);
        animate().alpha(0).setDuration(duration).setStartDelay(delay).start();
    }

    @Override
    public void fadeIn(int delay, int duration) {
        setAlpha(0);
        animate().alpha(1).setDuration(duration).setStartDelay(delay).start();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if ( null != task ) {
            // Dropping any pending post keeps a reattached view from running two refresh loops at
            // once.
            removeCallbacks(this);
            run();
        }
    }

    @Override
    public void onClick(View v) {
        if ( null != task ) {
            if ( task.cancelled || task.complete ) {
                // A finished task can no longer be cancelled, so the button goes to the snackbar
                // instead.
                snackbar.a();
            } else {
                task.cancel(true);
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        actionText = findViewById(R.id.action);
        currentText = findViewById(R.id.current);
        remainingText = findViewById(R.id.remaining);
        rateText = findViewById(R.id.rate);
        progressBar = findViewById(R.id.progress);
        // Matches the 0 to 100 percentages that run computes.
        progressBar.setMax(100);
        button = findViewById(R.id.button);
        button.setOnClickListener(this);
    }

    @Override
    public void run() {
        // Needs a non-null task and the views found in onFinishInflate.
        final ImportTask importTask = task;
        byte progress;
        if ( importTask.complete ) {
            progress = 100;
            progressBar.setProgress(progress);
            currentText.setText(R.string.complete);
            rateText.setText(null);
            button.setText(android.R.string.ok);
        } else if ( importTask.cancelled ) {
            progress = 0;
            progressBar.setProgress(progress);
            currentText.setText(android.R.string.cancel);
            rateText.setText(null);
            button.setText(android.R.string.ok);
        } else {
            final ProgressSample progSample = importTask.progressSample;
            if ( progSample != lastSample ) {
                lastSample = progSample;
                if ( progSample != null ) {
                    // Assumes every sample's progress is a TaskProgress.
                    currentText.setText(((TaskProgress) progSample.progress).getLabel());
                } else {
                    currentText.setText(null);
                }
            }
            String rate = null;

            if (progSample != null && progSample.progress instanceof ByteProgress ) {
                final ByteProgress typedProgress = (ByteProgress) progSample.progress;
                final long total = typedProgress.getTotal();
                if ( total == 0 ) {
                    // Nothing to copy: show the bar as full
                    progress = 100;
                } else {
                    final long copied = typedProgress.getCopied();
                    // For example, 512 of 2048 bytes gives 25; the result fits a byte while copied
                    // does not exceed total.
                    progress = (byte)(copied * 100 / total);
                    final long elapsed = System.currentTimeMillis() - progSample.millis;
                    if ( elapsed > 500 ) {
                        // Bytes divided by 1000 and by milliseconds gives megabytes per second:
                        // 5,000,000 bytes over 2000 ms shows 2.5. Samples younger than 500 ms show
                        // no rate.
                        rate = getResources().getString(R.string.mbps, (float)copied / 1000.f / (float)elapsed);
                    }
                }
                rateText.setText(rate);
                progressBar.setProgress(progress);
            } else if ( progSample != null ) {
                // Non-byte progress clears the rate, since rate is still null here.
                rateText.setText(rate);
            }
            // Only the running branch re-posts, so the loop ends once the task completes or is
            // cancelled.
            postDelayed(this, 500);
        }
        // Three remaining items show "+3"; zero clears the text.
        remainingText.setText( task.getRemainingCount() != 0 ? (Strings.of("+") + task.getRemainingCount()) : null );
    }

}
