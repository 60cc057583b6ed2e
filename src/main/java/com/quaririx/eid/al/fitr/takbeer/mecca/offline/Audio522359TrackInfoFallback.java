/*
 * Shows dialog 2 for one item of Audio522359 with only its title and description. The list is
 * refreshed before the fields are set, and artist, album, year and shoutcast are emptied.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522359TrackInfoFallback implements Runnable {

    final Audio522359 activity;
    final AudioItem item;
    
    Audio522359TrackInfoFallback(final Audio522359 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopBlink();
        this.activity.refreshList();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoAlbum = (this.activity.trackInfoArtist = (this.activity.trackInfoYear = ""));
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Refresh progress is shown only while the playlist manager is expanding.
        if (Audio522359_PlaylistManager.isExpanding(this.activity))
            this.activity.showRefreshProgress();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
