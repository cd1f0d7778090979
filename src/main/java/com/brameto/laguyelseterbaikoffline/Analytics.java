package com.brameto.laguyelseterbaikoffline;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/** The app's event log: events go out only while analytics is enabled (instance set). */
final class Analytics {
    static FirebaseAnalytics instance;

    private Analytics() {
    }

    /**
     * The event name is the lowercased category and action joined by an underscore, e.g. Audio and
     * Play give audio_play.
     */
    static void logEvent(String category, String action, String label) {
        // Read once, so disable() clearing the field during this call cannot cause a null
        // dereference.
        FirebaseAnalytics analytics = instance;
        if (analytics != null) {
            Bundle params = new Bundle();
            params.putString("category", category);
            params.putString("label", label);
            analytics.logEvent(category.toLowerCase() + "_" + action.toLowerCase(), params);
        }
    }
}
