package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

/**
 * Shows the track info dialog box without any additional track information.
 */
final class Audio522071TrackInfoFallback implements Runnable {

    /**
     * The parent class, used to invoke its inner methods.
     */
    final Audio522071 outer;
    
    /**
     * The current audio item. 
     */
    final AudioItem audioItem;
    
    /**
     * Default constructor.
     * 
     * @param parent The parent class, used to invoke its inner methods.
     * 
     * @param item The current audio item.
     */
    Audio522071TrackInfoFallback(Audio522071 parent, AudioItem item) {
        super();
        this.outer = parent;
        this.audioItem = item;
    }
    
   
    @Override
    public final void run() {
        // Same fields as the null-info path of the TrackInfoCallback variant, but here the adapter
        // is refreshed before showingTrackInfo is set.
        this.outer.removeDialog(3);
        this.outer.stopTimeBlink();
        this.outer.refreshPlaylistAdapter();
        
        this.outer.trackInfoTitle = this.audioItem.title;
        // Metadata is blanked so values from a previously shown track do not appear.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        
        if (Audio522071_PlaylistManager.isExpanding(this.outer))
            this.outer.startRefreshAnimation();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
