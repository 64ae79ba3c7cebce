/*
 * Supplies the two components that UsbBroadcastReceiver asks for: this package's importer
 * activity, and an AutoLaunchActivity named under the running app's package. Both overrides are
 * final.
 */
package com.lanmebex.nexususb.importer;

import android.content.ComponentName;
import android.content.Context;

import com.lanmebex.nexususb.UsbBroadcastReceiver;

public class NMIMountBroadcastReceiver extends UsbBroadcastReceiver {

    @Override
    protected final ComponentName getImporterComponent(Context context) {
        return new ComponentName(context, NexusUsbImporterActivity.class);
    }

    @Override
    protected final ComponentName getAutoLaunchComponent(Context context) {
        // The class name is built from the package name, so package "a.b" gives
        // "a.b.AutoLaunchActivity".
        return new ComponentName(context.getPackageName(), context.getPackageName() + ".AutoLaunchActivity");
    }
}
