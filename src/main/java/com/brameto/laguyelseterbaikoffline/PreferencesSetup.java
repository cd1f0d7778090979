/*
 * Loads the settings screen from its XML resource and, when the analytics switch is present,
 * forwards each change of that switch to the application.
 */
package com.brameto.laguyelseterbaikoffline;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/** Fills the settings screen and hands the analytics switch's changes to the application. */
final class PreferencesSetup {
    private PreferencesSetup() {
    }

    static void setUp(PreferenceFragmentCompat fragment) {
        fragment.addPreferencesFromResource(R.xml.preferences);
        Preference analytics = fragment.findPreference("enable_analytics_fa");
        if (analytics != null) {
            analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Passes the negation of the new value: a true switch gives false, and
                    // anything not exactly Boolean.TRUE, null included, gives true. Returning true
                    // lets the preference store the change.
                    AndromoApplication.updateAnalyticsState(!Boolean.TRUE.equals(newValue));
                    return true;
                }
            });
        }
    }
}
