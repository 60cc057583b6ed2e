/*
 * Shows dialog 2 for one item of Audio522360 without tag data. It takes the title and description
 * from the item and sets artist, album, year and shoutcast to empty strings.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522360TrackInfoFallback implements Runnable {

    final Audio522360 activity;
    final AudioItem item;

    Audio522360TrackInfoFallback(Audio522360 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetBlinkIndicator();
        // The refresh animation starts, only while an expansion runs, before the fields are filled.
        if (Audio522360_PlaylistManager.isExpanding(activity))
            activity.startRefreshAnimation();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The adapter is refreshed after the fields are set and before showingTrackInfo becomes
        // true, and dialog 2 is shown last.
        activity.refreshPlaylistAdapter();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
