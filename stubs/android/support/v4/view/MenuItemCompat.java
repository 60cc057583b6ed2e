/*
 * Stand-in for the support library's MenuItemCompat (see README, "Stand-ins"), under the shrunk
 * member names the app calls: b() marks the item busy while a refresh runs by greying it out,
 * a() makes it usable again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    public static void b(MenuItem item) {
        item.setEnabled(false);
    }

    public static void a(MenuItem item) {
        item.setEnabled(true);
    }
}
