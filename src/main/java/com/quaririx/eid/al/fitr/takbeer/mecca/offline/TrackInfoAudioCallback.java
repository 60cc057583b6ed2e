/*
 * Shows stream details for one audio item through Audio522076; error codes -3 and -1 store the raw
 * data in audio.lastBadHtml, and other codes are ignored.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class TrackInfoAudioCallback implements StreamInfoTask.AudioCallback {
    final Audio522076 audio;
    final AudioItem item;
    TrackInfoAudioCallback(Audio522076 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onAudioInfo(StreamStats info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String data, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastBadHtml = data;
                break;

            default:
                break;
        }
    }
}
