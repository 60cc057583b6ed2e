/*
 * Stand-in for the ad service (see README, "Stand-ins"): it loads and shows no ad.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.content.Context;
import android.widget.LinearLayout;

final class AdLoader {

    private AdLoader() {
    }

    static void initialize(Context context) {
    }

    /** Would show a content ad in the layout; shows none. */
    static void loadContentAd(Context context, LinearLayout layout) {
    }

    /** Would fetch a fresh ad; fetches none. */
    static void refresh() {
    }
}
