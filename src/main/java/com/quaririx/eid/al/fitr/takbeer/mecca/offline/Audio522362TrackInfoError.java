package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.widget.Toast;

final class Audio522362TrackInfoError implements Runnable {final Audio522362 outer;
										  Audio522362TrackInfoError(Audio522362 audio) {outer=audio;}

	@Override
	public final void run() {
		// Dialog 3 is removed before the failure toast is shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
