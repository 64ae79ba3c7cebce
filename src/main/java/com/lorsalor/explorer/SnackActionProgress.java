/*
 * Shows the progress of the current file operation batch inside a snack and keeps it current by
 * polling. While the batch runs, run reposts itself on this view every 500 ms to refresh the file
 * name, percent, transfer rate and queued count. Once the batch is done or cancelled, run switches
 * to the batch the EventBus reports as current, or shows the final state and posts hideAction 5 s
 * later if the batch completed. setTask and onAttachedToWindow remove pending callbacks before
 * calling run, so only one polling chain exists. The button cancels a running batch and dismisses
 * the snack once it has ended.
 */
package com.lorsalor.explorer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.d_2;
import androidx.annotation.StringRes;

import filecopy.FileOperationBatch;
import filecopy.Job;
import filecopy.JobType;
import filecopy.ProgressSource;

import com.lorsalor.util.TransferService;
import com.lorsalor.widget.SnackContainer;
import com.lanmebex.nexususb.importer.R;

import events.EventBus;


public class SnackActionProgress extends RelativeLayout implements Runnable, View.OnClickListener {
    public final static int STATE_NONE = 0;
    public TextView actionText, currentText, remainingText, rateText;
    public ProgressBar progressBar;
    public Button actionButton;
    public FileOperationBatch task;
    /**
     * The job shown last, so the file name text is rewritten only when the batch moves to another
     * job.
     */
    public Job lastCard;
    public final d_2 hideAction = new d_2(21, this);

    public SnackActionProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // semi-transparent copy of the window background
        Context themedContext = getContext();
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = themedContext.getTheme();
        theme.resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        // isColorType exists only from Android Q; older versions test the color type range
        // directly.
        boolean isColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? typedValue.isColorType()
                : typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT;
        Drawable background;
        if (isColor) {
            background = new ColorDrawable(typedValue.data);
        } else {
            background = themedContext.getResources().getDrawable(typedValue.resourceId, null);
        }
        // 239 of 255 keeps the background about 94% opaque.
        background.setAlpha(239);
        setBackground(background);

        inflate(getContext(), R.layout.snack_progress_internal, this);
        actionText = findViewById(R.id.action);
        currentText = findViewById(R.id.current);
        remainingText = findViewById(R.id.remaining);
        rateText = findViewById(R.id.rate);
        progressBar = findViewById(R.id.progress);
        // With a max of 100, the bar value is a percentage.
        progressBar.setMax(100);
        actionButton = findViewById(R.id.button);
        actionButton.setOnClickListener(this);
    }

    public final void setTask(FileOperationBatch task) {
        if (this.task != task) {
            // A batch that has not started its first job yet is named by its own type.
            JobType jobType = task.job != null ? task.job.type : task.type;
            Context context = getContext();
            int[] actionLabels = TransferService.actionLabels;
            String action = TransferService.getActionLabel(context, jobType.ordinal());
            actionText.setText(action);

            this.task = task;
            updateViews();
            
            // Drops both the running poll and any hide queued for the old batch, so a finished
            // batch cannot hide the new one; run then starts a fresh chain.
            removeCallbacks(this);
            removeCallbacks(hideAction);
            run();
        }
    }
    
    public final void updateViews() {
        @StringRes int nextLabel = android.R.string.ok;
        // done is tested before cancelled, so a batch with both flags reads as complete. While the
        // batch runs, the bar and file text are left to run, and only the button label turns to
        // cancel.
        if (task == null || task.done) {
            progressBar.setProgress(100);
            currentText.setText(R.string.complete);
        } else if (task.cancelled) {
            progressBar.setProgress(0);
            currentText.setText(android.R.string.cancel);
        } else {
            nextLabel = android.R.string.cancel;
        }
        rateText.setText(null);
        actionButton.setText(nextLabel);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (task != null) {
            // Removing first keeps a run still queued from before the detach from starting a
            // second chain.
            removeCallbacks(this);
            run();
        }
    }

    @Override
    public final void onClick(View v) {
        if (task != null) {
            if (task.cancelled || task.done) {
                SnackContainer.dismissSnack(this);
            } else {
                task.cancel(false);
            }
        }
    }

    @Override
    public final void run() {
        // A finished batch with no successor stops polling, while one that is still current keeps
        // polling until the bus moves on. Only a completed batch is hidden automatically; a
        // cancelled one waits for the button.
        if (task.done || task.cancelled) {
            FileOperationBatch nextTask = EventBus.getInstance().current;
            if (nextTask == null) {
                updateViews();
                if (task.done) {
                    postDelayed(hideAction, 5000);
                }
            } else if (nextTask != task) {
                setTask(nextTask);
            } else {
                updateViews();
                postDelayed(this, 500);
            }
        } else {
            Job currentRecord = task.job;
            if (currentRecord != lastCard) {
                lastCard = currentRecord;
                if (currentRecord != null) {
                    currentText.setText(currentRecord.getFileName());
                } else {
                    currentText.setText(null);
                }
            }

            if (currentRecord != null) {
                final Job job = currentRecord;
                if (job instanceof ProgressSource) {
                    ProgressSource progressJob = (ProgressSource) job;
                    long length = progressJob.getSize();
                    String rate;
                    byte progress;
                    if (length == 0) {
                        rate = null;
                        progress = 100;
                    } else {
                        final long downloaded = progressJob.getTransferred();
                        // For example, 3,000,000 of 12,000,000 bytes gives 25; values from 0 to
                        // 100 fit in a byte.
                        progress = (byte) ((downloaded * 100) / length);
                        long delta = System.currentTimeMillis() - task.startTime;
                        // no rate during the first 500 ms, which also avoids a divide by 0
                        if (delta > 500) {
                            // Bytes per millisecond since the batch started, divided by 1000, is
                            // MB/s averaged over the whole batch: 50,000,000 bytes after 10,000 ms
                            // gives 5.0.
                            rate = getResources().getString(R.string.mbps, downloaded / 1000f / delta);
                        } else {
                            rate = null;
                        }
                    }
                    rateText.setText(rate);
                    progressBar.setProgress(progress);
                } else {
                    // Jobs that are not a ProgressSource leave the bar where it was.
                    rateText.setText(null);
                }
            }

            postDelayed(this, 500);
        }
        final String remaining;
        // Runs on every pass, finished or not; 3 queued entries show "+3", and an empty queue
        // clears the text.
        final int queued = task.eventBus.queue.size();
        if (queued != 0) {
            remaining = "+" + queued;
        } else {
            remaining = null;
        }
        remainingText.setText(remaining);

    }
}
