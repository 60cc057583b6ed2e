/*
 * Fills the track info fields of Audio522360 for one item from a TrackInfo result and shows dialog
 * 2. Dialog 3 is removed and the blink indicator reset first.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522360TrackInfoCallback implements TrackInfoCallback {

    final Audio522360 activity;
    final AudioItem item;

    Audio522360TrackInfoCallback(Audio522360 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.resetBlinkIndicator();
        activity.trackInfoTitle = item.title;
        // A null result empties artist, album and year. After that the adapter is refreshed before
        // showingTrackInfo is set and before the refresh animation starts.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistAdapter();
        activity.showingTrackInfo = true;
        activity.startRefreshAnimation();
        activity.showDialog(2);
    }
}
