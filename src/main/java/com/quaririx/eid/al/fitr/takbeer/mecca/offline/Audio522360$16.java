package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522360$16 implements StreamInfoTask.AudioCallback {
	final Audio522360 this$0;
	final AudioItem val$a;

	Audio522360$16(Audio522360 paramAudioStream,
			AudioItem paramAudioItem) {
		this.this$0 = paramAudioStream;
		this.val$a = paramAudioItem;
	}

	@Override
	public final void onAudioInfo(StreamStats paramStreamStats) {
		this.this$0.showTrackInfo(this.val$a, paramStreamStats);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only codes -1 and -3 keep the raw string in lastBadHtml. Other errors are ignored.
		if ((paramInt == -1) || (paramInt == -3)) {
			this.this$0.lastBadHtml = paramString;
		}
	}
}
