package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout, its toolbar and title, and the Up navigation to
 * the parent screen named by {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells once per screen class whether one of its parent screens is declared in the app, and so
     * whether Up can lead there.
     */
    public static class ActivityHelper {

        private Boolean reachable;

        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            if (reachable == null) {
                reachable = activity.findParentClassName() != null;
            }
            return reachable;
        }
    }

    /** Sets the screen's layout; called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            int toolbarColor = -1;
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
                if (toolbar.getBackground() instanceof ColorDrawable)
                    toolbarColor = ((ColorDrawable) toolbar.getBackground()).getColor();
            }
            // Posted, so the screen has finished onCreate and its views are in place.
            final int swatch = toolbarColor;
            getWindow().getDecorView().post(() -> onToolbarSwatchReady(swatch, -1));
        }
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(titleId));
        }
    }

    /**
     * Called once the toolbar is set up, with the toolbar's colour for the controls' background
     * (-1 for none) and the colour for text and icons (-1 for the toolbar theme's).
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called after the screen first shows, when its ad may load. */
    public void onDelayedAdLoad() {
    }

    /** Fills the options menu; showAbout adds the item that opens the About screen. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAbout) {
        if (showAbout)
            inflater.inflate(R.menu.about_option, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = findParentClassName();
            if (parent != null) {
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first of the parent screens that is declared in the app, or null. */
    String findParentClassName() {
        for (String className : getParentClassNamesArray()) {
            try {
                getPackageManager().getActivityInfo(new ComponentName(this, className), 0);
                return className;
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: try the next one.
            }
        }
        return null;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }
}
