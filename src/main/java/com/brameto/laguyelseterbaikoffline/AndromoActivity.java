package com.brameto.laguyelseterbaikoffline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through {@link #setContentView()}, makes the
 * layout's Toolbar the action bar, and builds the options menu's shared part.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent screens can be reached from it. */
    public static class NavigationHelper {
        /**
         * True only when a listed parent class name is non-empty and names a class other than this
         * screen's own. Activities not based on AndromoActivity are never reachable.
         */
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (name != null && name.length() > 0 && !name.equals(activity.getClass().getName())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called once the toolbar is set up, with its colour and the highlight colour (-1: from the theme). */
    protected void onToolbarSwatchReady(int toolbarColor, int highlightColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the toolbar comes from the layout the subclass
        // sets here.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // With no toolbar in the layout, or with the toolbar disabled, the screen keeps whatever
        // action bar its theme gives.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /** The screen's own onCreate has built its views by now, so they can take the toolbar's colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // With no action bar there is no toolbar to colour, so the hook is skipped.
        if (getSupportActionBar() != null) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /** Adds the way in to the settings screen; the caller has inflated its own items already. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSettings) {
        if (showSettings) {
            menu.add(Menu.NONE, R.id.settings, Menu.CATEGORY_SECONDARY, R.string.settings);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        // Up closes this screen instead of starting the parent. When no parent is reachable, Up
        // falls through to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Loads an ad that was held back until the screen was ready; the ad stand-in shows none. */
    public void onDelayedAdLoad() {
    }
}
