/*
 * Stand-in for the ad service (see README, "Stand-ins"): it loads and shows no ad.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.content.Context;

final class AdLoader {

    private AdLoader() {
    }

    static void initialize(Context context) {
    }
}
