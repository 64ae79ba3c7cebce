/*
 * Subclasses name two components, and every received broadcast re-evaluates their enabled state
 * through PackageManager without killing the app.
 */
package com.lanmebex.nexususb;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import com.lanmebex.nexususb.importer.R;

/**
 * Base of the launch receivers (NMIMountBroadcastReceiver is the importer's): launch() restores the
 * launcher activity and sets the USB auto-launch alias as the "launchAutomaticallyMulti" setting
 * says.
 */
public abstract class UsbBroadcastReceiver extends BroadcastReceiver {
    public static final int RECEIVER_FLAGS;
    /** The auto-launch mode read when "launchAutomaticallyMulti" changes. */
    public static int mode;

    static {
        RECEIVER_FLAGS = 0;
    }

    protected abstract ComponentName getImporterComponent(Context context);

    protected abstract ComponentName getAutoLaunchComponent(Context context);

    public final void launch(Context context) {
        final PackageManager pm = context.getPackageManager();
        // The default state returns the importer to whatever its manifest declares rather than
        // forcing it on.
        pm.setComponentEnabledSetting(getImporterComponent(context),
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
        // Example: when the preference is "usb", the alias goes to its manifest default. Any other
        // value, including a resource default other than "usb", disables it.
        final boolean usb = "usb".equals(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("launchAutomaticallyMulti", context.getString(R.string._launchAutomaticlyDefault)));
        pm.setComponentEnabledSetting(getAutoLaunchComponent(context),
                usb ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        launch(context);
    }
}
