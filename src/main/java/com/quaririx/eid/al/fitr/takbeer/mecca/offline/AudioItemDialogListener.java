/*
 * Fills the track-info fields of Audio522358 once a TrackInfo arrives, then shows dialog 2. The
 * item supplies the title and description, the TrackInfo supplies artist, album and year, and the
 * shoutcast field is always cleared.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class AudioItemDialogListener implements TrackInfoCallback {
    final Audio522358 audio;
    final AudioItem item;

    AudioItemDialogListener(Audio522358 theAudio, AudioItem item) {
        this.audio = theAudio;
        this.item = item;
    }

    /**
     * Embodiment of the {@link com.quaririx.eid.al.fitr.takbeer.mecca.offline.TrackInfoCallback#onInfoLoaded(TrackInfo)}
     * method.
     *
     * @param trackInfo The {@link TrackInfo} object loaded.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.showProgressTimer();
        audio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track are not
        // left behind.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showRefreshProgress();
        audio.showingTrackInfo = true;
        audio.refreshPlaylistAdapter();
        // Every field is assigned before showDialog(2) is called.
        audio.showDialog(2);
    }
}
