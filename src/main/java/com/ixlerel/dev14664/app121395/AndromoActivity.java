package com.ixlerel.dev14664.app121395;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the player screens. It extends the plain framework Activity (AppCompatActivity cannot
 * load in this build) and gives the options menu a home with the framework Toolbar of the layout.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells whether the parent screen named by an activity can be reached. */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /** {@code styleKey} names the navigation style; every screen uses "material". */
        public boolean isReachable(Activity activity, String styleKey) {
            // styleKey is not used: a parent counts as reachable whenever findParentClassName
            // finds one.
            return findParentClassName(activity) != null;
        }
    }

    /** The first class of getParentClassNamesArray() that this app declares, other than the activity itself. */
    static String findParentClassName(Activity activity) {
        // Only AndromoActivity screens supply parent names, so any other Activity has no parent.
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            // Skipping the screen's own class keeps Up from restarting the same screen.
            if (name.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                // getActivityInfo throws NameNotFoundException for a class the app does not
                // declare, so the first declared name in array order wins.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not a screen of this app
            }
        }
        return null;
    }

    /** Layout hook: the screen calls setContentView(layout) here. */
    protected abstract void setContentView();

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can find the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                // The Up arrow shows only when the subclass reports a reachable parent.
                getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // no artwork palette: the highlight is the toolbar's colour, and no accent swatch (-1)
            onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
        }
        // Posting runs onDelayedAdLoad on a later turn of this thread's looper, after onPostCreate
        // has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Called once the toolbar colours are known, after the screen's onCreate; -1 = none. */
    protected void onToolbarSwatchReady(int highlightColor, int accentColor) {
    }

    /** Called after creation to (re)load the ads. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** The screens pass their own inflater; no menu item is common to every screen of this app. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when a parent is reachable. Every other item, and Up without a
        // parent, goes to the framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = findParentClassName(this);
            if (parent != null) {
                // CLEAR_TOP reuses a running parent instance and clears the screens above it.
                // finish() then drops this screen as well.
                startActivity(new Intent().setClassName(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** FragmentActivity's hook, which this base class provides itself. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // This routes the framework hook to the FragmentActivity-style name, so subclasses
        // override just that one.
        return onRetainCustomNonConfigurationInstance();
    }
}
