/*
 * Shows the settings screen. The layout set in setContentView holds the container that onCreate
 * fills with the preferences fragment. The overrides tell the base activity how to treat this
 * screen: a detail screen with a toolbar, whose parent class is Audio598406.
 */
package com.brameto.laguyelseterbaikoffline;

import android.os.Bundle;

/** The settings screen: hosts AndromoPreferencesFragment under the toolbar. */
public class SettingsActivity extends AndromoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.settings);
        // Adds the fragment only on a first creation. After a recreation the fragment manager
        // restores the fragment itself, so adding it again would stack a second copy. commitNow
        // attaches it before onCreate returns.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new AndromoPreferencesFragment())
                    .commitNow();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.settings);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.settings);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Settings";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[] { Audio598406.class.getName() };
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
