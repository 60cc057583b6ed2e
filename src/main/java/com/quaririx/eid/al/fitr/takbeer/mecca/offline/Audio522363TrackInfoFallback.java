package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522363TrackInfoFallback implements Runnable {

    final Audio522363 audio;
    final AudioItem item;

    Audio522363TrackInfoFallback
            (Audio522363 audio, AudioItem audioItem)
    {
        this.audio = audio;
        item = audioItem;
    }

    /**
     * Same result as a load that returns no info: only the title and description are shown.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.startBlinking();
        audio.updateList();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        if (Audio522363_PlaylistManager.isExpanding(audio))
            audio.startRefreshAnimation();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
