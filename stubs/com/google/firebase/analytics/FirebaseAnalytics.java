/*
 * Stand-in for Firebase Analytics (the served library needs AndroidX, which clashes with the
 * support library this app uses, and its backend can't be reached here). A plain stand-in: it
 * sends nothing, so the app's analytics calls run without a backend.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
    }

    /**
     * The event is dropped here; Firebase Analytics records it.
     */
    public void logEvent(String name, Bundle params) {
    }
}
