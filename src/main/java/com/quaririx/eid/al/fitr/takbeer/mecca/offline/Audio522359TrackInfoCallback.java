/*
 * Sets the track info fields of Audio522359 for one item from a TrackInfo result, after first
 * removing dialog 3 and stopping the blink. It then shows the refresh progress, marks track info
 * as showing, refreshes the list and shows dialog 2.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522359TrackInfoCallback implements TrackInfoCallback {
    final Audio522359 activity;
    final AudioItem item;
    
    Audio522359TrackInfoCallback(final Audio522359 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopBlink();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            // The chained assignment sets year, then artist, then album to the same empty string.
            this.activity.trackInfoAlbum = (this.activity.trackInfoArtist = (this.activity.trackInfoYear = ""));
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showRefreshProgress();
        this.activity.showingTrackInfo = true;
        this.activity.refreshList();
        this.activity.showDialog(2);
    }
}
