package com.brameto.laguyelseterbaikoffline;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {
	
	private static Context appContext;
	private static Resources appResources;

	public AndromoApplication() {
	}

	public static Context getAppContext() {
		 return appContext;
	}

    /** Called to change the state (enabled or disabled) of analytics gathering
     * @param disable
     * If set to true, stop analytics gathering and store it as disabled; false to start it
     * */
    static void updateAnalyticsState(boolean disable) {
        // Disabling also persists the choice as false under enable_analytics_fa; enabling does not
        // write the preference back.
        if (disable) {
            AnalyticsManager.disable();
            Context context = getAppContext();
            // Skipped before onCreate has set the context, so an early disable is not persisted.
            if (context != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("enable_analytics_fa", false); //$NON-NLS-1$
                    editor.apply();
                }
            }
        } else {
            AnalyticsManager.enable(getAppContext());
            Analytics.instance = FirebaseAnalytics.getInstance(getAppContext());
        }
    }

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installs the extra dex files before anything else in the app loads classes from them;
		// onCreate code depends on this having run.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appResources = getResources();
		// Cached statically so static helpers such as updateAnalyticsState can reach a context; it
		// stays null until onCreate runs.
		appContext = getApplicationContext();
		// Applies the stored analytics switch (on by default, as in preferences.xml) at each start.
		updateAnalyticsState(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_analytics_fa", true));
		AdHelper.initialize(this);
		AppRate appRate = AppRate.with(this);
		appRate.setInstallDays(1);
		appRate.setLaunchTimes(0);
		appRate.setRemindInterval(7);
		appRate.setMessage(R.string.rate_popup_text);
		// Remembers the install date on the first launch and counts this launch: a stored count of 4
		// becomes 5. It runs on every process start, not once per install.
		appRate.monitor();
	}

}
