package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

/**
 * Routes a download result for one item back to the Audio522358 screen.
 */
final class AudioItemDownloadListener implements StreamInfoTask.AudioCallback {
    final Audio522358 audio;
    final AudioItem item;

    AudioItemDownloadListener(Audio522358 theAudio, AudioItem itemToDownload) {
        this.audio = theAudio;
        this.item = itemToDownload;
    }

    /**
     * Embodiment of the {@link com.quaririx.eid.al.fitr.takbeer.mecca.offline.DownloadListener.ResultCallback#onResultReceived(AudioInfo)}
     * method.
     *
     * @param result Is currently a {@link com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioInfo} object.
     */
    @Override
    public final void onAudioInfo(StreamStats result) {
        audio.showTrackInfo(item, result);
    }

    /**
     * Embodiment of the {@link com.quaririx.eid.al.fitr.takbeer.mecca.offline.DownloadListener.ResultCallback#onFailure(String, int)}
     * method. Stores the response text for result codes -3 and -1.
     *
     * @param bodyText The response text.
     * @param reqCode  The result code.
     */
    @Override
    public final void onError(String bodyText, int reqCode) {
        // Only result codes -3 and -1 keep the body text, overwriting any earlier value. Other
        // codes are ignored.
        switch (reqCode) {
            case -3:
            case -1:
                audio.lastBadHtml = bodyText;
                break;
        }
    }
}
