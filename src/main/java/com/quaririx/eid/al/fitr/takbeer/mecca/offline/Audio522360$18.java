package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522360$18 implements Runnable {

    final Audio522360 this$0;
    final AudioItem val$a;

    Audio522360$18(Audio522360 audiostream, AudioItem audioitem)
    {
        this$0 = audiostream;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        // Same steps as the track info callback, but every metadata field apart from title and
        // description is blank.
        this$0.removeDialog(3);
        this$0.resetBlinkIndicator();
        // While an expansion runs, its refresh animation is kept before the fields are filled.
        if (Audio522360_PlaylistManager.isExpanding(this$0))
            this$0.startRefreshAnimation();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.refreshPlaylistAdapter();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
