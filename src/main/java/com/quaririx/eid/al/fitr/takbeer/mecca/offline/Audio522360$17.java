package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522360$17 implements TrackInfoCallback {

    final Audio522360 this$0;
    final AudioItem val$a;

    Audio522360$17(Audio522360 audiostream, AudioItem audioitem)
    {
        this$0 = audiostream;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before the track info is rebuilt.
        this$0.removeDialog(3);
        this$0.resetBlinkIndicator();
        this$0.trackInfoTitle = val$a.title;
        // Without track info, artist, album and year are blank instead of kept from the previous
        // track.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared. Title and description always come from the item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        // Views are refreshed before dialog 2 opens, so it never shows stale fields.
        this$0.refreshPlaylistAdapter();
        this$0.showingTrackInfo = true;
        this$0.startRefreshAnimation();
        this$0.showDialog(2);
    }
}
