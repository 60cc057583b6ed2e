package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's name, version and colours, as the screens show them.
 */
final class AppLabels {

    private AppLabels() {
    }

    /** The versionName of the manifest, or "" if the package cannot be read. */
    static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
