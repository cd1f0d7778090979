package com.brameto.laguyelseterbaikoffline;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void a() {
		PreferencesSetup.setUp(this);
	}
}
