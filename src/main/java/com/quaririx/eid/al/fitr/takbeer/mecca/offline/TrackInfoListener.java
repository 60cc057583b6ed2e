package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

/**
 * Receives the audio info loaded for a track and hands it to the activity.
 */
final class TrackInfoListener implements StreamInfoTask.AudioCallback {
	/**
	 * One listener per track; item ties the loaded info to that track.
	 */
	final Audio522364 audio;
	final AudioItem item;

	/**
	 * Creates a listener for the given track of the given {@link Audio522364}.
	 * @param  audio {@link Audio522364} instance with which to associate it
	 */
	TrackInfoListener(Audio522364 audio, AudioItem track) {
		this.audio = audio;
		item = track;
	}
	
	/**
	 * Passes the loaded info for {@link #item} to the activity.
	 */
	@Override
	public final void onAudioInfo (StreamStats info) {
		audio.showTrackInfo(item, info);
	}
	
	/**
	 * Keeps the message for error codes -1 and -3; other codes are ignored.
	 */
	@Override
	public final void onError (String message, int extra) {
		switch (extra) {
		case -1:
		case -3:
				// The message is only stored; this class does not show it.
				audio.lastBad7Html = message;
				break;
		}
	}
}
