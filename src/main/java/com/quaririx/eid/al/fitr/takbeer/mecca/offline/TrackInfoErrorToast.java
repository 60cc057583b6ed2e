/*
 * Runnable that closes dialog 3 on the Audio522355 activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio522355 audio;
	TrackInfoErrorToast (Audio522355 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
