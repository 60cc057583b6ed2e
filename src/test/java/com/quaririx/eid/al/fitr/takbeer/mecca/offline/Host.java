package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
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
