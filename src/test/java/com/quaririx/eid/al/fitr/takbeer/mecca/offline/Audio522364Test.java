/*
 * Opens Audio522364 from main menu position 11 through Host and runs the shared tap and info
 * checks. It also presses play before the screen's own playlist is ready.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio522364Test {

    private final Host host = new Host();

    @Test
    public void tappedTrackPlaysThroughAudioService() {
        host.tapPlays(host.openFromMenu(Audio522364.class, 11).get(), 1, "Takbeer 2");
    }

    @Test
    public void trackInfoGoesThroughTheScreensOwnHelpers() throws InterruptedException {
        Host.trackInfoShows(host.openFromMenu(Audio522364.class, 11).get(), 2, "Takbeer 3", "More recitations of the takbeer.");
    }

    @Test
    public void playTappedBeforeThePlaylistLoadsKeepsTheServicesPlaylist() {
        host.tapPlays(host.openFromMenu(Audio522071.class, 0).get(), 0, "Takbeer 1");
        Playlist playing = host.audioService.get().getPlaylist();
        // The screen is built directly and no host.run follows, so play is pressed before its
        // playlist loads, and the service must keep the playlist Audio522071 started.
        Robolectric.buildActivity(Audio522364.class).setup().get().findViewById(R.id.play).performClick();
        assertSame(playing, host.audioService.get().getPlaylist());
    }
}
