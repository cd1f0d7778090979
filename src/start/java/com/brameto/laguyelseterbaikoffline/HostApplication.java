package com.brameto.laguyelseterbaikoffline;

import org.robolectric.util.ReflectionHelpers;

import hotchemi.android.rate.AppRate;

/**
 * The app's own application (AndromoApplication), as Robolectric starts it for each run. A run is
 * a new process on a device, but Robolectric keeps the libraries' statics from the run before: the
 * rate prompt's singleton would still hold that run's context, so it starts empty here.
 */
public class HostApplication extends AndromoApplication {
    @Override
    public void onCreate() {
        // Cleared before super.onCreate(), so the application's setup finds no instance from an
        // earlier run.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        super.onCreate();
    }
}
