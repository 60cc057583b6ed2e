package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522363StreamInfoCallback implements StreamInfoTask.AudioCallback {

    final Audio522363 audio;
    final AudioItem item;

    Audio522363StreamInfoCallback
            (Audio522363 audio, AudioItem audioItem)
    {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onAudioInfo(StreamStats audioInfo)
	{
    	audio.showTrackInfo(item, audioInfo);
    }

    @Override
    public final void onError(String html, int exceptionType)
    {
    	// Only exception types -3 and -1 keep the HTML in lastBadHtml. Other errors are dropped.
    	if (exceptionType == -3 || exceptionType == -1)
    		audio.lastBadHtml = html;
    }
}
