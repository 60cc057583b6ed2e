package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio522355Test {

    private final Host host = new Host();

    @Test
    public void tappedTrackPlaysThroughAudioService() {
        host.tapPlays(host.openFromMenu(Audio522355.class, 12).get(), 1, "Takbeer 2");
    }

    @Test
    public void trackInfoGoesThroughTheScreensOwnHelpers() throws InterruptedException {
        Host.trackInfoShows(host.openFromMenu(Audio522355.class, 12).get(), 2, "Takbeer 3", "More recitations of the takbeer.");
    }
}
