/*
 * Sends job timing and outcome to Firebase Analytics, and job failures to Crashlytics as well.
 * onBegin stamps a start time. onFinish and handleError both call buildBundle, which records the
 * action ordinal, the source and destination storage kinds from getSourceType, and the elapsed
 * time since that stamp. Because the start time is one shared field, every duration is measured
 * from the most recent onBegin.
 */
package com.lanmebex.nexususb;

import android.app.Application;
import android.os.Bundle;

import filecopy.ErrorHandler;
import filecopy.Job;
import filecopy.JobListener;
import filecopy.TransferJob;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.storage.docs.AbstractSafEntry;

import fat.AbstractFatFile;

import java.io.IOException;

import storage.file.FileNode;
import app.storage.docs.LocalFile;

/** Listen to critical Job events and collect performance information */
public final class AnalyticsTracker implements JobListener, ErrorHandler {
    /**
     * Wall-clock milliseconds at the latest onBegin. buildBundle subtracts it from the current
     * time to get dur_ms.
     */
    public long jobStartTime;
    public final FirebaseAnalytics analytics;

    public AnalyticsTracker(Application context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /** Returns an identifier for aggregating the performance for similar file types */
    public static String getSourceType(FileNode file) {
        final String type;
        if (file instanceof AbstractSafEntry) {
            type = "SAF";
        } else if (file instanceof LocalFile) {
            type = "File";
        } else if (file instanceof AbstractFatFile) {
            // The volume's enum ordinal is appended, so a volume at ordinal 1 reports "USB:1". Any
            // other node type yields null, which is stored as a null string value.
            type = "USB:" + ((AbstractFatFile)file).getFileSystem().getVolume().ordinal();
        } else {
            type = null;
        }
        return type;
    }

    @Override
    public void onBegin(Job b) {
        jobStartTime = System.currentTimeMillis();
    }

    @Override
    public void onFinish(Job b) {
        final Bundle info = buildBundle(b);
        if (b instanceof TransferJob) {
            // Transfer Rates
            int kb = (int) (b.file.getLength() / 1000);
            // Worked example: a 5,000,000-byte file gives kb 5000. A dur_ms of 2500 gives dur_sec
            // 2 by integer division, so kps is 2500. Files under 1000 bytes and jobs under one
            // second get no kps, which also avoids dividing by zero.
            if (kb > 0) {
                final int dur_sec = info.getInt("dur_ms") / 1000;
                if (dur_sec > 0) {
                    info.putInt("kps", kb / dur_sec);
                }
            }
        }
        analytics.logEvent("job_complete", info);
    }

    public Bundle buildBundle(Job b) {
        final Bundle info = new Bundle();
        info.putInt("action", b.type.ordinal());
        info.putString("source", getSourceType(b.file));
        if (b instanceof TransferJob) {
            info.putString("dest", getSourceType(((TransferJob)b).target));
        }
        // The millisecond difference is narrowed to int, which holds up to about 24 days.
        info.putInt("dur_ms", (int)(System.currentTimeMillis() - jobStartTime));
        return info;
    }

    @Override
    public boolean handleError(Job source, IOException e) {
        final Bundle info = buildBundle(source);
        String msg = e.getMessage();
        info.putString("error", msg);
        FirebaseCrashlytics reporter = FirebaseCrashlytics.getInstance();
        // The breadcrumb is logged before recordException so it is attached to that report.
        reporter.log("Source: " + getSourceType(source.file));
        reporter.recordException(e);
        analytics.logEvent("job_error", info);
        return false;
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
