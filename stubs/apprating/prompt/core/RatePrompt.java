/*
 * Stand-in for the rate-prompt library the app was built with (not served by any registry): a small
 * working replacement that keeps the prompt's settings and the android_rate_pref_file preferences
 * (install date, launch count) that AndromoApplication reads and writes. It shows no dialog.
 */
package apprating.prompt.core;

import android.content.Context;

public final class RatePrompt {

    /** What the prompt dialog would show. */
    public static final class DialogOptions {
        public int messageResId;
    }

    private static RatePrompt singleton;

    public final Context context;
    public final DialogOptions dialogOptions = new DialogOptions();
    public int installDays = 10;
    public int launchTimes = 10;
    public int remindInterval = 1;

    private RatePrompt(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RatePrompt with(Context context) {
        if (singleton == null || singleton.context != context.getApplicationContext()) {
            singleton = new RatePrompt(context);
        }
        return singleton;
    }
}
