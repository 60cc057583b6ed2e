/*
 * Stand-in for the push-messaging service's Application base (see README, "Stand-ins"): it
 * registers for no push messages and receives none.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.app.Application;

public class AirBopApplication extends Application {
}
