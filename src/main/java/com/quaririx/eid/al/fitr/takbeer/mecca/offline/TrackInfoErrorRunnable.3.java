package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio522358 audio;

    TrackInfoErrorRunnable(Audio522358 theAudio) {
        this.audio = theAudio;
    }

    /**
     * Embodiment of the {@link Runnable#run()} method.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
