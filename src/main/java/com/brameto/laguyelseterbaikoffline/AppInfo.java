/*
 * Gives the app's display label and the default theme index.
 */
package com.brameto.laguyelseterbaikoffline;

import android.content.Context;

/** The app's name and default theme. */
final class AppInfo {
    private AppInfo() {
    }

    static String getLabel(Context context, int themeIndex) {
        // Loads the installed application's label through the package manager and turns it into a
        // String.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static int getDefaultIndex(Context context) {
        return 0;
    }
}
