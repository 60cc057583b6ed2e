/*
 * Stand-in for the support library's ContextCompat (see README, "Stand-ins"): only the members the
 * app calls, handed on to the framework Context.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
