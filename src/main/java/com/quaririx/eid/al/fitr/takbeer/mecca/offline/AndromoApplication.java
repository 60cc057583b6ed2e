package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

/**
 * Application class that keeps static Context and Resources for code that has no Context of its
 * own.
 */
public class AndromoApplication extends AirBopApplication {

    private static Context context;
    private static Resources resources;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Enables or disables tracking based on the value of the provided boolean.  If true, tracking
     * will be disabled, but if false, tracking will be enabled.
     * @param optOut If true, will disable tracking.  If false, will enable tracking.
     */
    static void configureTracking(final boolean optOut) {
        // With optOut false, the static context is passed, which is still null if this runs before
        // onCreate.
        if (optOut) {

            //If they have opted out then disable tracking
            AnalyticsHelper.disableTracking();
        }
        else {

            //Otherwise, let's enable tracking
            AnalyticsHelper.enableTracking(context);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so secondary dex files are loaded before onCreate or any class
        // in them is used.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Always capture the resources and context for later use.
        resources = getResources();
        // The application context lives as long as the process, so keeping it in a static holds no
        // activity alive.
        context = getApplicationContext();
        AdLoader.initialize(this);
    }

}
