package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import app.profile.ProfileUtils;
import c1.PreferenceChangeListener;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.R;

import java.net.Inet4Address;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Settings screen built from R.xml.preferences. Keys listed in R.array.disabledPrefs get special
 * handling, and the WebDAV summary is kept up to date.
 */
public class SettingsFragment extends r2.r_2 {

    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }

    public final HashSet<String> disabledKeys = new HashSet<>();
    public final SettingsChangeListener prefListener = new SettingsChangeListener(this);
    public CheckBoxPreference webdavPref;
    public CheckBoxPreference exposePref;

    @Override
    public final void onResume() {
        super.onResume();
        final o6.b_2 bar = ((d.q_2) requireActivity()).s();
        if (bar != null) {
            final d.a1_2 actionBar = (d.a1_2) bar;
            final String subtitle = actionBar.s.getString(R.string.menu_settings);
            final androidx.appcompat.widget.k4_2 toolbar = (androidx.appcompat.widget.k4_2) actionBar.w;
            toolbar.i = subtitle;
            if ((toolbar.b & 8) != 0) {
                toolbar.a.setSubtitle(subtitle);
            }
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setListPreferenceValue("usbDriver");
        setListPreferenceValue("libRaw");
        updateWebdavSummary();
    }

    @Override
    public final void R0(String rootKey) {
        // L1 is only set once super.onCreate has run.
        final r2.z_2 manager = L1;
        if (manager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final Context context = requireContext();
        PreferenceGroup prefs;
        manager.e = true;
        final r2.v_2 inflater = new r2.v_2(context, manager);
        final XmlResourceParser parser = context.getResources().getXml(R.xml.preferences);
        try {
            prefs = inflater.c(parser);
        } finally {
            // The parser is closed even when inflation throws.
            parser.close();
        }
        final PreferenceScreen rootScreen = (PreferenceScreen) prefs;
        Preference screen = rootScreen;
        screen.k(manager);
        final SharedPreferences.Editor editor = manager.d;
        if (editor != null) {
            editor.apply();
        }
        manager.e = false;
        // A non-null rootKey must name a nested PreferenceScreen. Anything else throws.
        if (rootKey != null) {
            screen = rootScreen.z(rootKey);
            if (!(screen instanceof PreferenceScreen)) {
                throw new IllegalArgumentException(("Preference object with key " + rootKey) + " is not a PreferenceScreen");
            }
        }
        // The manager's screen is swapped only when it differs, and the old one gets n() first.
        boolean changed = screen != manager.g;
        if (changed) {
            PreferenceGroup oldScreen = manager.g;
            if (oldScreen != null) {
                oldScreen.n();
            }
            manager.g = (PreferenceScreen) screen;
        }
        if (changed && screen != null) {
            N1 = true;
            if (O1) {
                Handler handler = Q1;
                // At most one message 1 is queued at a time.
                if (!handler.hasMessages(1)) {
                    handler.obtainMessage(1).sendToTarget();
                }
            }
        }
        final Context appContext = requireContext();
        final SharedPreferences sharedPref = appContext.getSharedPreferences(
                r2.z_2.b(appContext), Context.MODE_PRIVATE);
        final HashSet disabledKeys = this.disabledKeys;
        // Duplicate keys collapse in the set. Keys with no matching preference are skipped.
        disabledKeys.addAll(Arrays.asList(getResources().getStringArray(R.array.disabledPrefs)));
        Iterator disabledKeysIterator = disabledKeys.iterator();
        // Every disabled key is handled first. The rest of the setup then runs once, and the
        // method returns.
        do {
            if (!(disabledKeysIterator.hasNext())) {
                webdavPref =  (CheckBoxPreference) Q0("enableWebdav");
                exposePref =  (CheckBoxPreference) Q0("exposeServer");
                CheckBoxPreference writePref = (CheckBoxPreference) Q0("enableWrite");
                // The write option is wired only when it exists and is not listed as disabled. Its
                // starting value comes from "enableWriteTerms", which defaults to false.
                if (writePref != null && !disabledKeys.contains("enableWrite")) {
                    boolean termsAccepted = sharedPref.getBoolean("enableWriteTerms", false);
                    writePref.z(termsAccepted);

                    writePref.U0 = new PreferenceChangeListener(this, 16, writePref);
                }
                // "photoHighQuality" is affected on API 26 and higher, and "libRaw" below API 24.
                if (Build.VERSION.SDK_INT >= 26) {
                    Preference photoHighQuality = Q0("photoHighQuality");
                    if (photoHighQuality != null) {
                        photoHighQuality.u(false);
                    }
                }
                if (Build.VERSION.SDK_INT < 24) {
                    Preference preference = Q0("libRaw");
                    if (preference != null) {
                        preference.u(false);
                    }
                }
                // Unregistered in onDestroyView. Both places open the same preferences file name
                // from r2.z_2.b.
                sharedPref.registerOnSharedPreferenceChangeListener(prefListener);
                return;
            } else {
                Object disabledKey = disabledKeysIterator.next();
                Preference preference = Q0((String) disabledKey);
                if (preference != null) {
                    preference.u(false);
                }
                continue;
            }
        } while (true);
    }

    public final void setListPreferenceValue(String key) {
        final ListPreference pref = (ListPreference) Q0(key);
        if (pref != null) {
            final int idx = pref.z(pref.L1);
            // A negative index leaves the preference untouched.
            if (idx >= 0) {
                pref.w(pref.J1[idx]);
            }
        }
    }

    public final void updateWebdavSummary() {
        final r2.z_2 manager = webdavPref.X;
        final SharedPreferences sharedPreferences = manager != null ? manager.e() : null;
        Inet4Address inetAddress;
        // The server can be exposed only when the application class is named
        // "NexusUsbImporterApplication" and "exposeServer" is true.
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
        webdavPref.w(summary);
        final boolean shouldExpose = sharedPreferences.getBoolean("enableWebdav", false);

        // exposePref follows the stored "enableWebdav" value, which defaults to false.
        exposePref.u(shouldExpose);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clears every item in the shared menu while settings are shown.
        menu.clear();
    }


    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        final Context context = requireContext();
        final SharedPreferences sharedPref = context.getSharedPreferences(
                r2.z_2.b(context), Context.MODE_PRIVATE);
        sharedPref.unregisterOnSharedPreferenceChangeListener(prefListener);
    }

}
