package c1;

import androidx.preference.Preference;

import app.ui.SettingsFragment;
import app.ui.WriteTermsDialog;

/**
 * Preference change listeners of the settings screen; kind selects the role. Kind 16 guards
 * "enableWrite": switching it on before the write terms were accepted shows the terms dialog
 * instead (its Yes sets both keys, and the settings listener then checks the box).
 */
public final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    public final SettingsFragment fragment;
    public final int kind;
    public final Preference preference;

    public PreferenceChangeListener(SettingsFragment fragment, int kind, Preference preference) {
        this.fragment = fragment;
        this.kind = kind;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        if (kind == 16 && Boolean.TRUE.equals(newValue)
                && !pref.getSharedPreferences().getBoolean("enableWriteTerms", false)) {
            new WriteTermsDialog().show(fragment.getParentFragmentManager(), "enableWriteTerms");
            return false;
        }
        return true;
    }
}
