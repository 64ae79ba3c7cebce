package com.lanmebex.nexususb;

import android.content.BroadcastReceiver;

public abstract class UsbBroadcastReceiver extends BroadcastReceiver {
    public static final int RECEIVER_FLAGS;
    /** The auto-launch mode read when "launchAutomaticallyMulti" changes. */
    public static int mode;

    static {
        // Constant zero, fixed in the static block.
        RECEIVER_FLAGS = 0;
    }
}
