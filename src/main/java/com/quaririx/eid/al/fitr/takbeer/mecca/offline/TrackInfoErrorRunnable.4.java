package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.widget.Toast;

/**
 * Removes the pending dialog and shows an error message.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio522364 audio;
	
	TrackInfoErrorRunnable(Audio522364 audiooption) {
		audio = audiooption;
	}
	
	/**
	 * Shows a long {@link Toast} with the message
	 * {@link R.string#unable_to_get_track_info}.
	 */
	@Override
	public final void run () {
		// Dialog 3 is removed before the toast, so only the error message remains.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
