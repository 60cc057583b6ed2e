/*
 * Passes stream info for one AudioItem to its owner's showTrackInfo. On error code -3 or -1 it
 * keeps the error text in lastBadHtml and ignores other codes.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class AudioItemCallback implements StreamInfoTask.AudioCallback {
	final Audio522072 owner;
	final AudioItem item;

	AudioItemCallback(Audio522072 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onAudioInfo(StreamStats audioInfo) {
		owner.showTrackInfo(item, audioInfo);
	}

	@Override
	public final void onError(String apiErrorText, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				owner.lastBadHtml = apiErrorText;
				break;
			default:
		}
	}
}
