package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio522071Test {

    @Test
    public void tappedTrackPlaysThroughAudioService() {
        Host host = new Host();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ((ListView) menu.findViewById(R.id.menu_list)).performItemClick(null, 0, 0);
        Intent open = shadowOf(menu).getNextStartedActivity();
        Audio522071 screen = Robolectric.buildActivity(Audio522071.class, open).setup().get();
        host.run();

        ListView rows = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals(3, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Takbeer 1", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        row.performClick();
        host.run();

        assertEquals(AudioService.PlaybackState.Playing, host.audioService.get().getPlaybackState());
        assertEquals("Takbeer 1", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
