package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's name and version, as the screens show them.
 */
final class AppLabels {

    private AppLabels() {
    }

    /** The resource id of the label the app is shown under. */
    static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the label labelId. */
    static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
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
