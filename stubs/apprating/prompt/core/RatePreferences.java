/*
 * Stand-in for the rate-prompt library's preference helper (see RatePrompt): reads and writes the
 * android_rate_pref_file shared preferences.
 */
package apprating.prompt.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class RatePreferences {
    private static final String PREF_FILE_NAME = "android_rate_pref_file";
    private static final String PREF_KEY_LAUNCH_TIMES = "android_rate_launch_times";

    private RatePreferences() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static int getLaunchTimes(Context context) {
        return getPreferences(context).getInt(PREF_KEY_LAUNCH_TIMES, 0);
    }
}
