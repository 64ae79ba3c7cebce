/*
 * On any broadcast it receives, it calls launch on a new NMIMountBroadcastReceiver, but only when
 * this app has no launcher entry.
 */
package com.lanmebex.nexususb.importer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnUpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null launch intent means the package manager found no launchable activity for this
        // package.
        if (context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()) == null) {
            new NMIMountBroadcastReceiver().launch(context);
        }
    }
}
