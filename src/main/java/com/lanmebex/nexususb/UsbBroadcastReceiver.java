package com.lanmebex.nexususb;

import android.content.BroadcastReceiver;

public abstract class UsbBroadcastReceiver extends BroadcastReceiver {
    public static final int RECEIVER_FLAGS;

    static {
        // Constant zero, fixed in the static block.
        RECEIVER_FLAGS = 0;
    }
}
