/*
 * Forwards a stream lookup's stats for one item to Audio522362.showTrackInfo. On error codes -3 or
 * -1 the value goes into lastBadHtml; other codes are ignored.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522362StreamInfoCallback implements StreamInfoTask.AudioCallback{ final Audio522362 outer;final AudioItem item;
										  Audio522362StreamInfoCallback(Audio522362 audio, AudioItem item){outer=audio;this.item=item;}
	@Override
	public final void onAudioInfo(StreamStats audioInfo) {
		outer.showTrackInfo(this.item, audioInfo);
	}

	@Override
	public final void onError(String value, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			outer.lastBadHtml = value;
		}
	}
}
