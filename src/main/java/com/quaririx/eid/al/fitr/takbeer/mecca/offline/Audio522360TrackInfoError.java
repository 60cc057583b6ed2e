/*
 * Removes dialog 3 of Audio522360 and shows a long toast with the unable_to_get_track_info text.
 * The track fields and showingTrackInfo stay unchanged.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.widget.Toast;

final class Audio522360TrackInfoError implements Runnable {

    final Audio522360 activity;

    Audio522360TrackInfoError(Audio522360 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
