/*
 * Settings screen built from an XML preference resource. On creation it disables paid-only entries
 * in the non-full version, forces some checkbox values, fills in summaries and hides the
 * Japanese-only option outside a Japanese locale. It then listens for shared-preference changes,
 * recording changed keys from a fixed list in a result intent for the caller and refreshing the
 * WebDAV summary and histogram state. The listener is registered at the end of onCreate and
 * removed in onDestroy.
 */
package com.lanmebex.nexususb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import base.common.net.NetworkUtils;
import base.common.ui.PreferencesHost;
import base.app.res.StringResources;
import base.app.res.XmlResources;

import java.net.Inet4Address;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Preferences extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, PreferencesHost {
    /**
     * Keys whose change is reported back to the launching activity, each as a boolean extra set to
     * true in resultIntent.
     */
    public static final List<String> resultPreferenceKeys = Arrays.asList(new String[]{"enableWrite",
            "defaultAndroidLocations", "photoLargeThumbs", "photoDateColor", "justShowJpeg",
            "mediaMetadata", "slowRead", "videoLargeThumbs", "launchAutomaticallyMulti",
            "enableWebdav", "exposeServer", "photoHistogram", "hidePortraitPreview",
            "photoHighQuality", "extractRawJpeg", "forceId3Ja"});
    /**
     * Keys disabled outside the full version; each must exist in the preference resource, since
     * onCreate dereferences findPreference without a null check.
     */
    public static final String[] dependentPreferenceKeys = new String[]{"slideShowDelay",
            "exposeServer", "enableWrite", "downloadManager2", "defaultLocations",
            "defaultAndroidLocations", "mediaMetadata", "slideShowLoop", "slideShowRandom",
            "videoLargeThumbs", "launchAutomaticallyMulti", "enableWebdav", "extractRawJpeg",
            "photoHighQuality"};
    @SuppressWarnings("deprecation")
    public final void updateHistogramEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        CheckBoxPreference histogramPref = (CheckBoxPreference) findPreference("photoHistogram");
        if (histogramPref != null) {
            histogramPref.setEnabled(prefs.getBoolean("mediaMetadata", false));
        }
    }

    public static boolean isFloHardware() {
        return "flo".equals(Build.HARDWARE);
    }

    @SuppressWarnings("deprecation")
    public final void updateWebdavSummary() {
        CheckBoxPreference enableWebdavPref = (CheckBoxPreference) findPreference("enableWebdav");
        if (enableWebdavPref != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            String hostToUse = "localhost";
            if (((NexusUsbApplication) getApplication()).isFullVersion()
                    && prefs.getBoolean("exposeServer", false)) {
                Inet4Address localAddress = NetworkUtils.getLocalIpv4Address(this);
                if (localAddress != null) {
                    hostToUse = localAddress.getHostAddress();
                }
            }
            hostToUse += ":8321/webdav";

            String dav = "dav://" + hostToUse;
            String http = "http://" + hostToUse;
            String webdavSummary = getString(StringResources.prefEnableWebdavSummary, dav, http);

            enableWebdavPref.setSummary(webdavSummary);
        }
    }

    /**
     * Null until the first reported change, then reused so extras from several changes accumulate
     * in one intent.
     */
    public Intent resultIntent;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        super.onCreate(savedInstanceState);

        // stayAwakeConnected has never been stored yet, so it gets a hardware-based default
        boolean enableStayAwake = !prefs.getAll().containsKey("stayAwakeConnected");

        NexusUsbApplication app = (NexusUsbApplication) getApplication();
        addPreferencesFromResource(XmlResources.preferences);

        if (!app.isFullVersion()) {
            for (String key : dependentPreferenceKeys) {
                findPreference(key).setEnabled(false);
            }
        }
        // The write option is forced unchecked until enableWriteTerms has been stored as true.
        if (!prefs.getBoolean("enableWriteTerms", false)) {
            ((CheckBoxPreference) findPreference("enableWrite")).setChecked(false);
        }
        // Uses the flag read before the preference resource was added, so a stored choice is never
        // overwritten.
        if (enableStayAwake) {
            ((CheckBoxPreference) findPreference("stayAwakeConnected"))
                    .setChecked(isFloHardware());
        }
        ((ListPreference) findPreference("launchAutomaticallyMulti"))
                .setSummary(getString(StringResources.prefLaunchAutomaticallySummary, app.getFullVersionName()));
        findPreference("photoHighQuality")
                .setSummary(getString(StringResources.prefPhotoHighQualitySummary, app.getFullVersionName()));
        updateWebdavSummary();
        updateHistogramEnabled();

        Locale locale = Locale.getDefault();
        // Only the language is compared, so any Japanese locale keeps the option regardless of
        // country.
        if (!Locale.JAPANESE.getLanguage().equals(locale.getLanguage())) {
            PreferenceScreen prefScreen = getPreferenceScreen();
            prefScreen.removePreference(prefScreen.findPreference("forceId3Ja"));
        }
        // Registered after all setup, so the values forced above are not reported in the result
        // intent.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (resultPreferenceKeys.contains(key)) {
            if (resultIntent == null) {
                resultIntent = new Intent();
            }
            resultIntent.putExtra(key, true);
            // Setting the result on each change means closing the screen returns every reported
            // key changed so far.
            setResult(RESULT_OK, resultIntent);
        }
        // Only these two keys affect other entries; all other keys need no screen refresh.
        if (key.equals("exposeServer")) {
            updateWebdavSummary();
        } else if (key.equals("mediaMetadata")) {
            updateHistogramEnabled();
        }
    }
}
