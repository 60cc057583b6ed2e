/*
 * Opens Audio522355 from main menu position 12 through Host and runs the shared tap and info
 * checks. It also reopens the screen while a track from its playlist is still playing.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio522355Test {

    private final Host host = new Host();

    @Test
    public void tappedTrackPlaysThroughAudioService() {
        host.tapPlays(host.openFromMenu(Audio522355.class, 12).get(), 1, "Takbeer 2");
    }

    @Test
    public void openedAgainWhileItsPlaylistPlaysShowsThePlayingTrack() {
        // The first screen starts track 1 and is then closed while AudioService keeps playing, so
        // the new screen has to show that track with pause visible.
        ActivityController<Audio522355> first = host.openFromMenu(Audio522355.class, 12);
        host.tapPlays(first.get(), 0, "Takbeer 1");
        first.pause().stop().destroy();
        host.run();
        Audio522355 again = host.openFromMenu(Audio522355.class, 12).get();
        assertEquals("Takbeer 1", ((TextView) again.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoGoesThroughTheScreensOwnHelpers() throws InterruptedException {
        Host.trackInfoShows(host.openFromMenu(Audio522355.class, 12).get(), 2, "Takbeer 3", "More recitations of the takbeer.");
    }
}
