package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of dialog 2.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio522076 audio;
    TrackInfoErrorRunnable(Audio522076 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
