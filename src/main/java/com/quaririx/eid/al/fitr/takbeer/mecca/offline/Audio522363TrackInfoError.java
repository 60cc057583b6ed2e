package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.widget.Toast;

final class Audio522363TrackInfoError implements Runnable {

    final Audio522363 audio;

    Audio522363TrackInfoError
            (Audio522363 audio) {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Removes the same dialog 3 that the success paths remove, so it is dismissed however the
        // lookup ends.
        audio.removeDialog(3);
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
