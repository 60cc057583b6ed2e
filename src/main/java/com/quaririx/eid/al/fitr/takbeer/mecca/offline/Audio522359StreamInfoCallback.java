/*
 * Hands a stream lookup's stats for one item to Audio522359.showStreamInfo. On error codes -3 or
 * -1 the response is kept in lastBadHtml; any other code leaves lastBadHtml as it was.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522359StreamInfoCallback implements StreamInfoTask.AudioCallback {
	
	final Audio522359 activity;
    final AudioItem item;
    
    Audio522359StreamInfoCallback(final Audio522359 audio522359, final AudioItem item) {
        this.activity = audio522359;
        this.item = item;
    }
    
    @Override
    public final void onAudioInfo(final StreamStats audioInfo) {
        this.activity.showStreamInfo(this.item, audioInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }
}
