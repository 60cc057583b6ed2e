/*
 * Fills the track-info fields when track details arrive and shows dialog 2; a null info blanks
 * artist, album and year, while title and description come from the item.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio522076 audio;
    final AudioItem item;
    TrackInfoReadyCallback(Audio522076 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        audio.removeDialog(3);
        audio.startTitleBlink();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Unlike the fallback runnable, this path starts refresh progress whatever the playlist
        // status and refreshes the playlist view only after the fields are set.
        audio.startRefreshProgress();
        audio.showingTrackInfo = true;
        audio.refreshPlaylistView();
        audio.showDialog(2);
    }
}
