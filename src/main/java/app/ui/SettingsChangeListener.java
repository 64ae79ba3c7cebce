/*
 * Reacts to individual preference changes on the settings screen and applies each change straight
 * away. Web server keys refresh a summary, and the logging, raw decoder and USB driver keys
 * reconfigure the activity or application. The write-terms key ticks the write checkbox, and the
 * auto-launch key enables or disables an AutoLaunchActivity component.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.preference.CheckBoxPreference;
import androidx.preference.TwoStatePreference;

import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.UsbBroadcastReceiver;
import com.lanmebex.nexususb.importer.R;

public final class SettingsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final SettingsFragment owner;

    public SettingsChangeListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        int flags = SettingsFragment.DEFAULT_FLAGS;
        SettingsFragment fragment = this.owner;
        // A null key throws NullPointerException here, before the switch is reached.
        key.getClass();
        int disabledState = 2;
        switch(key){
            case "enableWebdav":
            case "exposeServer":
                fragment.updateWebdavSummary();
                break;
            case "debug3":
                ((MainActivity) fragment.requireActivity()).initLogging();
                break;
            case "libRaw":
                ((NexusUsbApplication) fragment.requireActivity().getApplication()).configureLibRaw();
                fragment.setListPreferenceValue("libRaw");
                break;
            case "enableWriteTerms":
                // The write checkbox is ticked only after the terms are accepted; turning the
                // terms off leaves it as it is.
                if (preferences.getBoolean("enableWriteTerms", false)) {
                    TwoStatePreference pref = (CheckBoxPreference) fragment.findPreference("enableWrite");
                    if (pref != null) {
                        pref.setChecked(preferences.getBoolean("enableWriteTerms", true));
                    }
                }
                break;
            case "launchAutomaticallyMulti": {
                Context context = fragment.getContext();
                int launchMode = UsbBroadcastReceiver.mode;
                Context app = (NexusUsbApplication) context.getApplicationContext();
                // The component name is built from the application's package name plus
                // ".AutoLaunchActivity".
                ComponentName serviceName = new ComponentName(app.getPackageName(),
                        app.getPackageName() + ".AutoLaunchActivity");
                // Default state when launching on USB attach, disabled otherwise
                int state = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("launchAutomaticallyMulti",
                        context.getString(R.string._launchAutomaticlyDefault)).equals("usb") ? 0 : disabledState;
                // Per PackageManager, state 0 restores the manifest default and state 2 disables
                // the component; flag 1 asks the system not to kill the app while the change is
                // applied.
                context.getPackageManager().setComponentEnabledSetting(serviceName, state, 1);
                break;
            }
            case "usbDriver":
                // The list summary is updated before every USB connection is dropped, so the new
                // driver is used on the next connection.
                fragment.setListPreferenceValue("usbDriver");
                ((NexusUsbApplication) fragment.requireActivity().getApplication()).disconnectAll();
                break;
            default:
                break;
        }
    }
}
