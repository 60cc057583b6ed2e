package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio522076Test {

    private final Host host = new Host();

    @Test
    public void tappedTrackPlaysThroughAudioService() {
        Audio522076 screen = host.openFromMenu(Audio522076.class, 2).get();
        Host.row(screen, 1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.get().getPlaybackState());
        assertEquals("Takbeer 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoGoesThroughTheScreensOwnHelpers() throws InterruptedException {
        Audio522076 screen = host.openFromMenu(Audio522076.class, 2).get();
        screen.onContextItemSelected(Host.contextItem(screen, 2, 6));
        Dialog dialog = Host.awaitDialogWith(R.id.title_text);
        assertEquals("Takbeer 3", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("More recitations of the takbeer.",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
