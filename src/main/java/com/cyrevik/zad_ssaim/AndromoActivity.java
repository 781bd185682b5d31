package com.cyrevik.zad_ssaim;

import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout and its toolbar, and asks the screen through
 * the hooks below how to present itself.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    static class NavigationHelper {

        /**
         * Only the material navigation style has an up button. A parent is reachable when the
         * screen's parent classes name another screen that the app holds.
         */
        boolean canReachParent(AndromoActivity activity, String navigationStyle) {
            if (!"material".equals(navigationStyle)) {
                return false;
            }
            String[] parents = activity.getParentClassNamesArray();
            if (parents == null) {
                return false;
            }
            for (String parent : parents) {
                String className = activity.getPackageName() + "." + parent;
                if (!className.equals(activity.getClass().getName())) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Connectivity.init(this);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
                TypedArray swatch = obtainStyledAttributes(new int[]{R.attr.colorPrimary, R.attr.colorPrimaryDark});
                int color = swatch.getColor(0, -1);
                int darkColor = swatch.getColor(1, -1);
                swatch.recycle();
                if (getHandleCustomWindowColor() && darkColor != -1 && Build.VERSION.SDK_INT >= 21) {
                    getWindow().setStatusBarColor(darkColor);
                }
                onToolbarSwatchReady(color, darkColor);
            }
        }
    }

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called once the toolbar's colour and its dark variant are known; -1 when the theme has none.
     */
    protected void onToolbarSwatchReady(int color, int darkColor) {
    }

    /**
     * Shows the screen's menu unless it is hidden.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean hidden) {
        return !hidden && super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Whether the status bar takes the toolbar's dark colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
