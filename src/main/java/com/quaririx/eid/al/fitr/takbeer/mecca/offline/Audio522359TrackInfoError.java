/*
 * Removes dialog 3 of Audio522359 and shows a long toast saying the track info could not be got.
 * No track field changes.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.widget.Toast;

final class Audio522359TrackInfoError implements Runnable {
	final Audio522359 activity;

	Audio522359TrackInfoError(final Audio522359 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
