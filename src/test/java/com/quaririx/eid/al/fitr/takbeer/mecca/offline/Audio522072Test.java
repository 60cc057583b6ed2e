/*
 * Opens Audio522072 from main menu position 1 through Host and runs the shared tap and info
 * checks. It also checks that track info asked for just before a recreate is still shown
 * afterwards.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio522072Test {

    private final Host host = new Host();

    @Test
    public void tappedTrackPlaysThroughAudioService() {
        host.tapPlays(host.openFromMenu(Audio522072.class, 1).get(), 1, "Takbeer 2");
    }

    @Test
    public void trackInfoGoesThroughTheScreensOwnHelpers() throws InterruptedException {
        Host.trackInfoShows(host.openFromMenu(Audio522072.class, 1).get(), 2, "Takbeer 3", "More recitations of the takbeer.");
    }

    @Test
    public void turnedWhileTrackInfoLoadsShowsItBeforeThePlaylistIsBack() throws InterruptedException {
        ActivityController<Audio522072> controller = host.openFromMenu(Audio522072.class, 1);
        // Asks for the info of row 0, which loads on a background task, and then recreates the
        // screen before that task finishes.
        controller.get().onContextItemSelected(Host.contextItem(controller.get(), 0, 6));
        controller.recreate();
        // Android restores the managed progress dialog; Robolectric leaves that to the test.
        controller.get().showDialog(3);
        Dialog dialog = Host.awaitDialogWith(R.id.title_text);
        // The dialog shown after the recreate still carries the title of track 1.
        assertEquals("Takbeer 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }
}
