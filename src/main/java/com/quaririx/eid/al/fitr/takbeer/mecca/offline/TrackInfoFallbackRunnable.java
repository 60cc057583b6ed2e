/*
 * Shows dialog 2 for one item using only its title and description, blanking artist, album, year
 * and shoutcast fields after removing dialog 3.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio522076 audio;
    final AudioItem item;
    TrackInfoFallbackRunnable(Audio522076 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.startTitleBlink();
        audio.refreshPlaylistView();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Refresh progress starts only while the manager reports an expansion in progress.
        if (Audio522076_PlaylistManager.isExpanding(audio))
            audio.startRefreshProgress();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
