/*
 * Stand-in for the analytics service (see README, "Stand-ins"): it sends nothing, and only keeps
 * whether tracking is on, which the About screen shows.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.content.Context;

final class AnalyticsHelper {

    private static boolean trackingEnabled;

    private AnalyticsHelper() {
    }

    static void enableTracking(Context context) {
        trackingEnabled = true;
    }

    static void disableTracking() {
        trackingEnabled = false;
    }

    static boolean isTrackingEnabled() {
        return trackingEnabled;
    }
}
