/*
 * Static helpers that read attribute values from a context's theme. Each colour lookup goes
 * through resolveColor, which reports a missing attribute as -1.
 */
package com.brameto.laguyelseterbaikoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and resources from the current theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, -1);
        } finally {
            // Recycled in finally so the TypedArray is released even if getColor throws.
            a.recycle();
        }
    }

    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references to the final resource. A result of 0 means the
        // attribute did not resolve.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the fallback at 70 % opacity when the theme has none. */
    static int getSecondaryColor(Context context, int fallback) {
        int color = resolveColor(context, android.R.attr.textColorSecondary);
        // 179 is 70 % of 255, rounded up. A fallback of 0xFF336699 gives 0xB3336699.
        return color != -1 ? color : Color.argb(179, Color.red(fallback), Color.green(fallback), Color.blue(fallback));
    }
}
