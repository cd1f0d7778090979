/*
 * Checks that the analytics switch on the settings screen, reached from the playlist screen's
 * menu, stores its value in the default preferences and creates or drops the analytics instance
 * straight away. It also checks that a fresh application start honours the stored value.
 */
package com.brameto.laguyelseterbaikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void theAnalyticsSwitchTurnsCollectionOffAndOn() {
        Audio598406 activity = new AppHost().launch().get();
        // A fresh install starts with the switch's default: on.
        assertNotNull(Analytics.instance);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.settings));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        AndromoPreferencesFragment fragment = (AndromoPreferencesFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        SwitchPreferenceCompat analytics = (SwitchPreferenceCompat) fragment.findPreference("enable_analytics_fa");
        assertTrue(analytics.isChecked());
        // The analytics switch is the first row of the preference list.
        RecyclerView list = fragment.getListView();

        // Each click flips the switch, and idling the main looper lets the change take effect
        // before the checks; turning it off stores false and clears Analytics.instance.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(analytics.isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("enable_analytics_fa", true));
        assertNull(Analytics.instance);

        // Turning it on again stores true and recreates the instance.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("enable_analytics_fa", false));
        assertNotNull(Analytics.instance);

        // The third click turns it off once more, leaving false stored for the restart below.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Analytics.instance);

        // A new start of the app keeps the stored switch off.
        RuntimeEnvironment.getApplication().onCreate();
        assertNull(Analytics.instance);
    }
}
