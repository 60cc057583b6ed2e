/*
 * Sends a stream lookup's stats for one item to Audio522360.showTrackInfo. On error it stores the
 * html in lastBadHtml only for codes -1 and -3.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522360StreamInfoCallback implements StreamInfoTask.AudioCallback {
	final Audio522360 activity;
	final AudioItem item;

	Audio522360StreamInfoCallback(Audio522360 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onAudioInfo(StreamStats info) {
		this.activity.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int code) {
		if ((code == -1) || (code == -3)) {
			this.activity.lastBadHtml = html;
		}
	}
}
