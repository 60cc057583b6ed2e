/*
 * Robolectric tests build the about activity through its full lifecycle, then read its views. The
 * tracking setting is static and is read when each activity is built, so the second test sets it
 * before every build. That test leaves tracking on afterwards.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void showsVersionsDeveloperAndCopyright() {
        // setup() runs create, start and resume, so the labels are filled in before they are read.
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals("About Eid al-Fitr Takbeer", about.toolbar.getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Developed by Sample Studio", text(about, R.id.app_developer));
        assertEquals(View.VISIBLE, about.findViewById(R.id.app_developer).getVisibility());
        assertEquals("Copyright © 2019", text(about, R.id.copyright));
        // Selecting the home (up) item is expected to finish the activity.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void analyticsNoticeShowsOnlyWhileTrackingIsOn() {
        // With tracking configured false, the notice is expected to be visible. With it true, the
        // notice is expected to be gone.
        AndromoApplication.configureTracking(false);
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
        AndromoApplication.configureTracking(true);
        about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
    }

    /**
     * The cast requires that id names a TextView in the activity's layout.
     */
    private static String text(AndromoAboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }
}
