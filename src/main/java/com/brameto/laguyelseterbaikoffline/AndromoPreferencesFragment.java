/*
 * Builds this preference screen by passing the fragment to PreferencesSetup.setUp, ignoring the
 * given rootKey.
 */
package com.brameto.laguyelseterbaikoffline;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void onCreatePreferences(Bundle bundle, String rootKey) {
		PreferencesSetup.setUp(this);
	}
}
