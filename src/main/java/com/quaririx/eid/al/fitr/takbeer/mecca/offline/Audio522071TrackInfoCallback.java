package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

/**
 * Implementation of TrackInfoCallback that shows the track info dialog with the
 * received information.
 */
final class Audio522071TrackInfoCallback implements TrackInfoCallback {

    /**
     * The parent class, used to invoke its inner methods.
     */
    final Audio522071 outer;
    
    /**
     * The audio item whose information is shown.
     */
    final AudioItem audioItem;
    
    /**
     * Default constructor.
     * 
     * @param parent The parent class, used to invoke its inner methods.
     * 
     * @param item The audio item whose information is shown.
     */
    Audio522071TrackInfoCallback(Audio522071 parent, AudioItem item) {
        super();
        this.outer = parent;
        this.audioItem = item;
    }
    

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.stopTimeBlink();
        
        this.outer.trackInfoTitle = this.audioItem.title;
        
        // A null info blanks artist, album and year, so values left from an earlier track are not
        // shown.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        
        // Always cleared on this path, even when info is present.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        
        this.outer.startRefreshAnimation();
        // The fields and flag are set and the adapter refreshed before showDialog(2), so the
        // dialog sees the filled-in values.
        this.outer.showingTrackInfo = true;
        this.outer.refreshPlaylistAdapter();
        this.outer.showDialog(2);
    }
}
