/*
 * Robolectric tests drive the Audio522071 screen, opened from main menu position 0 through a Host
 * that binds it to one AudioService and runs the services it starts. They check playback state,
 * the title, time and play/pause views, shuffle and repeat modes across a reopen, the context
 * menu's info, share and ringtone items, and the saved playlist file. After any action that starts
 * work, host.run() has to be called before asserting, or the service and the views still show the
 * earlier state.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio522071Test {

    /**
     * JUnit makes a new instance for each test, so each test gets its own Host and its own
     * AudioService.
     */
    private final Host host = new Host();

    /**
     * Returns a controller that is already set up, with the playlist load already run by Host.
     */
    private ActivityController<Audio522071> open() {
        return host.openFromMenu(Audio522071.class, 0);
    }

    /**
     * The track list is the first child of the recycler container, the same lookup Host.row uses.
     */
    private static ListView rows(Audio522071 screen) {
        return (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static String text(Audio522071 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Runs the host after the click so that the service commands and broadcasts the click
     * triggered are handled before the caller asserts.
     */
    private void click(Audio522071 screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void tappedTrackPlaysThroughAudioService() {
        Audio522071 screen = open().get();
        ListView rows = rows(screen);
        // The playlist holds three tracks, titled Takbeer 1 to Takbeer 3.
        assertEquals(3, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Takbeer 1", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        row.performClick();
        host.run();

        assertEquals(AudioService.PlaybackState.Playing, host.audioService.get().getPlaybackState());
        assertEquals("Takbeer 1", text(screen, R.id.track_title));
        // Host's media info provider reports 1500 ms for each track, and that shows as 0:01, so
        // the half second is dropped.
        assertEquals("0:01", text(screen, R.id.time_total));
        // While a track plays, play is hidden and pause is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsPauseResumeSkipAndStop() {
        Audio522071 screen = open().get();
        rows(screen).getAdapter().getView(0, null, rows(screen)).performClick();
        host.run();
        // The checks below all use this one service object, so its state carries through the whole
        // sequence of controls.
        AudioService service = host.audioService.get();

        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Takbeer 1", service.getCurrentItem().title);

        // Starting from track 1, two nexts reach track 3 and one prev goes back to track 2.
        click(screen, R.id.next);
        assertEquals("Takbeer 2", text(screen, R.id.track_title));
        click(screen, R.id.next);
        assertEquals("Takbeer 3", service.getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals("Takbeer 2", service.getCurrentItem().title);

        // Stop is an options menu item rather than a view, so it is clicked through the shadow and
        // then run.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatModesAreKeptWhenTheScreenOpensAgain() {
        ActivityController<Audio522071> first = open();
        shadowOf(first.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(first.get()).clickMenuItem(R.id.repeat_mode_all);
        // The first screen is fully closed, and what it started is run, before the second screen
        // opens, so the second screen cannot take the modes from the first.
        first.pause().stop().destroy();
        host.run();

        Audio522071 screen = open().get();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called directly so that the check marks reflect the restored
        // modes.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // Playing a track is what hands the modes to AudioService, so the service is checked only
        // after a row is tapped.
        rows(screen).getAdapter().getView(0, null, rows(screen)).performClick();
        host.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.get().getRepeatMode());

        // One click on the repeat indicator moves the mode from ALL_TRACKS to OFF.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.get().getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTitleAndDescription() throws InterruptedException {
        Audio522071 screen = open().get();
        // Group 6 of the track context menu is the info item, and its dialog is filled in by a
        // background task.
        screen.onContextItemSelected(Host.contextItem(screen, 0, 6));
        // awaitDialogWith polls up to 200 times at 10 ms until the title view exists.
        Dialog dialog = Host.awaitDialogWith(R.id.title_text);
        assertEquals("Takbeer 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The takbeer of Eid, first recitation.",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void shareSendsTheTrackTitle() {
        Audio522071 screen = open().get();
        screen.onContextItemSelected(Host.contextItem(screen, 0, 4));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Takbeer 1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneWithPermissionsGoesThroughSetRingtoneService() {
        ByteArrayOutputStream ringtone = new ByteArrayOutputStream();
        // The bytes the screen writes to media item 1 land in this buffer, so their count can be
        // checked.
        shadowOf(host.app.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), ringtone);
        // Mounted storage and the write permission are set up before the screen opens, because
        // this path needs both.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio522071 screen = open().get();
        // Group 1 is the ringtone item, and running the host lets SetRingtoneService copy the
        // track and set the default ringtone.
        screen.onContextItemSelected(Host.contextItem(screen, 0, 1));
        host.run();
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        // The stream must receive exactly 12044 bytes.
        assertEquals(12044, ringtone.size());
    }

    @Test
    public void refreshSavesTheExpandedPlaylistAndTheNextStartLoadsIt() throws Exception {
        ActivityController<Audio522071> screen = open();
        File saved = host.app.getFileStreamPath("Audio522071_playlist.json");
        // Opening the screen already wrote the playlist here, so the delete must succeed, and the
        // refresh then has to write the file again.
        assertTrue(saved.delete());
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        host.run();
        assertTrue(saved.exists());
        screen.pause().stop().destroy();
        host.run();

        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // A title is changed in the saved JSON to show that the next open reads this file rather
        // than building the list anew.
        Files.write(saved.toPath(), json.replace("Takbeer 3", "Takbeer 3 (saved)").getBytes(StandardCharsets.UTF_8));
        Audio522071 next = open().get();
        assertEquals("Takbeer 3 (saved)", ((TextView) rows(next).getAdapter().getView(2, null, rows(next))
                .findViewById(R.id.row_title)).getText().toString());
    }
}
