package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the part of Android that Robolectric leaves to a test: binds the screens to one running
 * AudioService, runs each service the app starts and delivers what it broadcasts, and stands in
 * for the audio decoder with tracks of 1.5 seconds.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audioService = Robolectric.buildService(AudioService.class).create();
    private int startId;

    Host() {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.get().onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    /** Opens the screen at position of the main menu, as a listener does, and lets its playlist load. */
    <T extends Activity> ActivityController<T> openFromMenu(Class<T> screen, int position) {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ((ListView) menu.findViewById(R.id.menu_list)).performItemClick(null, position, position);
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(menu).getNextStartedActivity()).setup();
        run();
        return controller;
    }

    /** The row at position of a screen's track list, as the list shows it. */
    static View row(Activity screen, int position) {
        ListView rows = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        return rows.getAdapter().getView(position, null, rows);
    }

    /** The item of group in the context menu that screen builds for the track at position. */
    static <T extends Activity & PlaylistAdapter.OnTrackContextMenuListener> MenuItem contextItem(T screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        throw new AssertionError("No item in group " + group);
    }

    /** The dialog shown once a background task has filled in the view viewId, or the last one shown. */
    static Dialog awaitDialogWith(int viewId) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && (dialog == null || dialog.findViewById(viewId) == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        return dialog;
    }

    /** Taps the row at position and checks that AudioService plays its track and the screen shows it. */
    void tapPlays(Activity screen, int position, String title) {
        row(screen, position).performClick();
        run();
        assertEquals(AudioService.PlaybackState.Playing, audioService.get().getPlaybackState());
        assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    /** Opens the track info of the row at position and checks the dialog's title and description. */
    static <T extends Activity & PlaylistAdapter.OnTrackContextMenuListener> void trackInfoShows(
            T screen, int position, String title, String description) throws InterruptedException {
        screen.onContextItemSelected(contextItem(screen, position, 6));
        Dialog dialog = awaitDialogWith(R.id.title_text);
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    /** Runs the services started so far, and those they start, and delivers their broadcasts. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == AudioService.class)
                    audioService.withIntent(intent).startCommand(0, ++startId);
                else
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
