/*
 * Turns Firebase Analytics collection on and off; disabling also clears Analytics.instance, so
 * later Analytics.logEvent calls send nothing.
 */
package com.brameto.laguyelseterbaikoffline;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Switches analytics collection on and off. */
final class AnalyticsManager {
    private AnalyticsManager() {
    }

    static void enable(Context context) {
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
    }

    static void disable() {
        if (Analytics.instance != null) {
            Analytics.instance.setAnalyticsCollectionEnabled(false);
            // Cleared after collection is switched off, so logEvent stops at its null check.
            Analytics.instance = null;
        }
    }
}
