/*
 * Builds the settings screen from R.xml.preferences, disables every key listed in
 * R.array.disabledPrefs and some entries that depend on the API level, and shows the WebDAV
 * address in the WebDAV summary. onCreatePreferences builds and configures the tree; onViewCreated
 * then fills the summaries of two list preferences and the WebDAV entry. prefListener listens on
 * the default shared preferences until onDestroyView unregisters it. The options menu is cleared,
 * so this screen shows no menu items.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.profile.ProfileUtils;
import c1.PreferenceChangeListener;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.R;

import java.net.Inet4Address;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public class SettingsFragment extends PreferenceFragmentCompat {

    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }

    /**
     * Filled from R.array.disabledPrefs; as a set it merges duplicate keys, and it also stops the
     * write toggle from being wired when "enableWrite" is listed.
     */
    public final HashSet<String> disabledKeys = new HashSet<>();
    public final SettingsChangeListener prefListener = new SettingsChangeListener(this);
    /**
     * Both are found in onCreatePreferences and are dereferenced without null checks in
     * updateWebdavSummary, so both keys must exist in the preference XML.
     */
    public CheckBoxPreference webdavPref;
    public CheckBoxPreference exposePref;

    @Override
    public final void onResume() {
        super.onResume();
        // The cast requires the host activity to be an AppCompatActivity.
        final androidx.appcompat.app.ActionBar bar = ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar();
        if (bar != null) {
            bar.setSubtitle(getString(R.string.menu_settings));
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This runs after onCreatePreferences, so the preferences looked up here already exist.
        setListPreferenceValue("usbDriver");
        setListPreferenceValue("libRaw");
        updateWebdavSummary();
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .registerOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        final Context appContext = requireContext();
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        final HashSet disabledKeys = this.disabledKeys;
        disabledKeys.addAll(Arrays.asList(getResources().getStringArray(R.array.disabledPrefs)));
        Iterator disabledKeysIterator = disabledKeys.iterator();
        // Each pass disables one listed key; once the iterator is exhausted, the remaining setup
        // runs once and the method returns.
        do {
            if (!(disabledKeysIterator.hasNext())) {
                webdavPref =  (CheckBoxPreference) findPreference("enableWebdav");
                exposePref =  (CheckBoxPreference) findPreference("exposeServer");
                CheckBoxPreference writePref = (CheckBoxPreference) findPreference("enableWrite");
                if (writePref != null && !disabledKeys.contains("enableWrite")) {
                    // The toggle's check state follows "enableWriteTerms" rather than its own
                    // stored value, and changes go through PreferenceChangeListener with code 16.
                    boolean termsAccepted = sharedPref.getBoolean("enableWriteTerms", false);
                    writePref.setChecked(termsAccepted);

                    writePref.setOnPreferenceChangeListener(new PreferenceChangeListener(this, 16, writePref));
                }
                // photoHighQuality is disabled from API 26 up, and libRaw below API 24.
                if (Build.VERSION.SDK_INT >= 26) {
                    Preference photoHighQuality = findPreference("photoHighQuality");
                    if (photoHighQuality != null) {
                        photoHighQuality.setEnabled(false);
                    }
                }
                if (Build.VERSION.SDK_INT < 24) {
                    Preference preference = findPreference("libRaw");
                    if (preference != null) {
                        preference.setEnabled(false);
                    }
                }
                // Unregistered in onDestroyView. Both places open the same preferences file name
                // (the default preferences).
                sharedPref.registerOnSharedPreferenceChangeListener(prefListener);
                return;
            } else {
                Object disabledKey = disabledKeysIterator.next();
                Preference preference = findPreference((String) disabledKey);
                if (preference != null) {
                    preference.setEnabled(false);
                }
                continue;
            }
        } while (true);
    }

    public final void setListPreferenceValue(String key) {
        final ListPreference pref = (ListPreference) findPreference(key);
        if (pref != null) {
            // findIndexOfValue gives -1 for a value that is not among the entry values, and the
            // summary is then left unchanged.
            final int idx = pref.findIndexOfValue(pref.getValue());
            if (idx >= 0) {
                pref.setSummary(pref.getEntries()[idx]);
            }
        }
    }

    public final void updateWebdavSummary() {
        final SharedPreferences sharedPreferences = webdavPref.getSharedPreferences();
        Inet4Address inetAddress;
        final boolean canExpose = ((NexusUsbApplication) requireActivity().getApplication()).getClass()
                .getSimpleName().equals("NexusUsbImporterApplication") &&
                sharedPreferences
                .getBoolean("exposeServer", false);
        String address = canExpose && (inetAddress = ProfileUtils.getWifiIpv4Address(requireContext())) != null
                ? inetAddress.getHostAddress()
                : "localhost";
        address += ":8321/webdav";
        final String summary = getResources().getString(R.string.prefEnableWebdavSummary,
                "dav://" + address,
                "http://" + address);
        webdavPref.setSummary(summary);
        final boolean shouldExpose = sharedPreferences.getBoolean("enableWebdav", false);

        // The expose toggle can only be changed while WebDAV is enabled.
        exposePref.setEnabled(shouldExpose);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Removes every item in the menu rather than inflating one.
        menu.clear();
    }


    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        final Context context = requireContext();
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.unregisterOnSharedPreferenceChangeListener(prefListener);
    }

}
