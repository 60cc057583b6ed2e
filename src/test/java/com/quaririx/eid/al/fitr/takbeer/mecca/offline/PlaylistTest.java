/*
 * Robolectric tests of Playlist navigation. Each test builds three asset tracks through
 * PlaylistExpander with one repeat and one shuffle mode, then checks the index that advance and
 * previous reach. advance returns whether a track follows. The COMPLETED reason follows the repeat
 * mode, while MANUAL always moves on.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** Audio522071's playlist as its screen builds it, with the given modes, at its first track. */
    private static Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        Playlist playlist = expander.addTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
        playlist.setCurrentIndex(0);
        return playlist;
    }

    @Test
    public void withoutRepeatPlaybackEndsAfterTheLastTrackButNextStartsOver() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        // At the last track with repeat off, a track finishing ends playback (false), but pressing
        // next wraps to index 0.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // With repeat off, previous at the first track stays at 0 instead of wrapping.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneTrackReplaysItUntilNextIsPressed() {
        Playlist playlist = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        // ONE_TRACK keeps index 0 when the track completes, and only a manual advance moves on, to
        // index 1.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsAroundBothWays() {
        Playlist playlist = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        // ALL_TRACKS wraps both ways: previous goes from 0 to 2, and COMPLETED goes from 2 back to
        // 0.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndPreviousRetracesTheOrder() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        playlist.shuffle();
        // The shuffled order has three positions, and with repeat off previous stops at the first.
        // So three steps back reach the start of the order from wherever shuffle left the index.
        for (int i = 0; i < 3; i++)
            playlist.previous();
        int first = playlist.getCurrentIndex();
        Set<Integer> played = new HashSet<>();
        played.add(first);
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        int second = playlist.getCurrentIndex();
        played.add(second);
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        played.add(playlist.getCurrentIndex());
        // Three distinct indices in three steps shows that no track was repeated.
        assertEquals(3, played.size());
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        // previous follows the shuffled order. It returns to the second track played, not to the
        // current index minus one.
        playlist.previous();
        assertEquals(second, playlist.getCurrentIndex());
    }
}
