package com.PrilaTo.davidguettamp3popularsong;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import hotchemi.android.rate.AppRate;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: the layout from the setContentView() hook, the toolbar as action bar
 * with up navigation to a parent screen, the toolbar colours handed to the screen, the rate prompt,
 * a delayed ad load and the Settings menu item.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether a screen has a parent screen to go up to: one of the class names of its
     * getParentClassNamesArray() that is an activity of this app. A screen keeps one static
     * checker, so the answer is looked up once per navigation style.
     */
    public static class ParentChecker {
        private final Map<String, Boolean> answers = new HashMap<>();

        public boolean isReachable(Activity activity, String style) {
            String key = activity.getClass().getName() + "/" + style;
            Boolean reachable = answers.get(key);
            if (reachable == null) {
                reachable = (activity instanceof AndromoActivity) && (((AndromoActivity) activity).findParent() != null);
                answers.put(key, reachable);
            }
            return reachable;
        }
    }

    static final long AD_LOAD_DELAY_MS = 1000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Sets the screen's layout, which may hold a Toolbar with the id "toolbar".
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * A detail screen goes up by going back to the screen that opened it.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * true when the screen colours the status bar itself; otherwise it gets the theme's
     * colorPrimaryDark.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called after onCreate with the toolbar's background colour and its text colour; -1 stands for
     * a colour that is not known.
     */
    protected void onToolbarSwatchReady(int background, int primary) {
    }

    /**
     * Called a moment after the screen is created, for ads that should not delay the first draw.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (!getHandleCustomWindowColor() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            int statusBarColor = ThemeUtils.getColor(this, R.attr.colorPrimaryDark);
            if (statusBarColor != 0) {
                getWindow().setStatusBarColor(statusBarColor);
            }
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
            else {
                toolbar.setVisibility(View.GONE);
            }
        }
        if (savedInstanceState == null) {
            AppRate.showRateDialogIfMeetsConditions(this);
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /**
     * The screen's onCreate has built its views (e.g. the player bar) by now.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if ((toolbar != null) && isToolbarEnabled()) {
            int background = -1;
            Drawable drawable = toolbar.getBackground();
            if (drawable instanceof ColorDrawable) {
                background = ((ColorDrawable) drawable).getColor();
            }
            int primary = ThemeUtils.getPrimaryTextColor(toolbar.getContext());
            onToolbarSwatchReady(background, primary != 0 ? primary : -1);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends the screen's own onCreateOptionsMenu(Menu); showSettings adds the Settings item.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSettings) {
        if (showSettings && (menu.findItem(R.id.action_settings) == null)) {
            inflater.inflate(R.menu.andromo_settings_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (id == android.R.id.home) {
            if (isDetailActivity()) {
                onBackPressed();
                return true;
            }
            ComponentName parent = isParentReachable() ? findParent() : null;
            if (parent != null) {
                Intent intent = new Intent().setComponent(parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first of the parent class names that is an activity of this app, other than this one.
     */
    ComponentName findParent() {
        String[] names = getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        PackageManager packageManager = getPackageManager();
        for (String name : names) {
            if ((name == null) || (name.length() == 0) || name.equals(getClass().getName())) {
                continue;
            }
            ComponentName component = new ComponentName(this, name);
            try {
                packageManager.getActivityInfo(component, 0);
                return component;
            }
            catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app
            }
        }
        return null;
    }
}
