/*
 * Robolectric tests of the Audio522071 playlist manager service. Each request starts the service
 * with an action and extras and runs it through the Host helper. The test then reads the status
 * the manager recorded and the broadcasts it sent, collected by the receiver registered in listen.
 * The two tests cover two paths: missing input, and a lifecycle that goes from not found, to
 * expanded and saved, to loaded while fresh, to stale after backdating.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names carry the Audio522071 prefix, but extra keys do not. Mixing the
     * two prefixes makes the manager miss the request or its extras.
     */
    private static final String MANAGER = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.";
    private static final String EXTRA = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.";
    private static final String FILE = "Audio522071_playlist.json";

    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(MANAGER + "broadcast." + action);
        // An intent matches the filter only if the filter lists every category the intent carries.
        // Adding the default category lets broadcasts that carry it still match, and broadcasts
        // without categories match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the suffix, for example PLAYLIST_SAVED, so the tests can compare
                // plain names.
                broadcasts.add(intent.getAction().substring(MANAGER.length() + "broadcast.".length()));
            }
        }, filter);
    }

    /**
     * Clears the collected broadcasts first, so each assertion sees only what this one request
     * sent. The status is read back through readStatus after host.run returns.
     */
    private PlaylistStatus send(String action, Intent intent) {
        broadcasts.clear();
        host.app.startService(intent.setAction(MANAGER + "action." + action)
                .setClass(host.app, Audio522071_PlaylistManager.class));
        host.run();
        return Audio522071_PlaylistManager.readStatus(host.app);
    }

    /**
     * The maximum age is in milliseconds. The tests pass 86400000, which is 24 × 60 × 60 × 1000,
     * or one day.
     */
    private PlaylistStatus load(long maxAgeMillis) {
        return send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
    }

    private PlaylistStatus expand() {
        // EXPAND works on the manager's current playlist. Here that playlist is set to an empty
        // one owned by Audio522071, and the Audio522071 track arrays are added to it.
        // SAVE_AFTER_EXPANDING makes the request end in SAVED instead of stopping after the
        // expansion.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        builder.ownerClassName = Audio522071.class.getName();
        Audio522071_PlaylistManager.setCurrentPlaylist(builder.build());
        return send("EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio522071_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio522071_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio522071_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio522071_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void expandedPlaylistIsSavedThenLoadedWhileFresh() {
        // No saved file exists yet, so LOAD reports NOT_FOUND and sends only PLAYLIST_NOT_LOADED.
        assertEquals(PlaylistStatus.NOT_FOUND, load(86400000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts);

        assertEquals(PlaylistStatus.SAVED, expand());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(3, Audio522071_PlaylistManager.getCurrentPlaylist().size());

        // Clears the playlist held in memory, so the following FRESH result and the track title
        // can only come from the file saved just before.
        Audio522071_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.FRESH, load(86400000L));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts);
        assertEquals("Takbeer 3", Audio522071_PlaylistManager.getCurrentPlaylist().getItem(2).title);

        File saved = host.app.getFileStreamPath(FILE);
        // Backdating the file by two days makes it older than the one-day limit. A limit of 0 is
        // expected to accept the same file as FRESH.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals(PlaylistStatus.STALE, load(86400000L));
        assertEquals(PlaylistStatus.FRESH, load(0L));
    }

    @Test
    public void requestsWithoutAFileNameOrPlaylistFail() {
        // With no FILENAME extra, LOAD ends in ERROR_LOADING. With no current playlist, EXPAND and
        // SAVE fail as well. Each of these sends only ERROR, checked here after the first request
        // and the last.
        assertEquals(PlaylistStatus.ERROR_LOADING, send("LOAD", new Intent()));
        assertEquals(List.of("ERROR"), broadcasts);
        Audio522071_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, send("EXPAND", new Intent()));
        assertEquals(PlaylistStatus.ERROR_SAVING, send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE)));
        assertEquals(List.of("ERROR"), broadcasts);
    }
}
