/*
 * Stand-in for the app's link to an ad network, which is not rebuilt here: it initialises nothing
 * and shows no ads, so the screens that call it run without one.
 */
package com.brameto.laguyelseterbaikoffline;

import android.content.Context;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void initialize(Context context) {
    }

    static void loadAd(Context context, LinearLayout adLayout) {
    }

    static void reset() {
    }
}
