/*
 * Passes the result of a stream info request for one AudioItem back to the Audio522355 activity:
 * stats go to showTrackInfo, and some errors leave their HTML in lastHtml.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import com.quaririx.eid.al.fitr.takbeer.mecca.offline.StreamInfoTask.AudioCallback;

final class AudioItemLoadListener implements AudioCallback {
	final Audio522355 audio;
	final AudioItem item;

	AudioItemLoadListener(Audio522355 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onAudioInfo(StreamStats info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int failCode) {
		// Only fail codes -1 and -3 keep the HTML; any other code is ignored.
		if (failCode == -1 || failCode == -3) {
			audio.lastHtml = html;
		}
		return;
	}
}
