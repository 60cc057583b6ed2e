/*
 * Sets up Audio522358 to show track info for an item without any TrackInfo. Title and description
 * come from the item; artist, album, year and shoutcast are blanked, and dialog 2 is shown.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class AudioItemSetupRunnable implements Runnable {
    final Audio522358 audio;
    final AudioItem item;

    AudioItemSetupRunnable(Audio522358 theAudio, AudioItem item) {
        this.audio = theAudio;
        this.item = item;
    }

    /**
     * Embodiment of the {@link Runnable#run()} method.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.showProgressTimer();
        audio.refreshPlaylistAdapter();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The refresh progress is shown only while Audio522358_PlaylistManager.isExpanding returns
        // true for this activity.
        if (Audio522358_PlaylistManager.isExpanding(audio))
            audio.showRefreshProgress();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
