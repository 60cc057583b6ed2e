package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522362TrackInfoFallback implements Runnable {
	final Audio522362 outer; final AudioItem item;
										  Audio522362TrackInfoFallback(Audio522362 audio, AudioItem item){outer=audio;this.item=item;}

	@Override
	public final void run() {
		// Same display as the track-info callback, but with no lookup data, so only title and
		// description are filled. refreshPlaylistView runs here before the fields are set.
		outer.removeDialog(3);
		outer.stopBlinking();
		outer.refreshPlaylistView();
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		if (Audio522362_PlaylistManager.isExpanding(outer))
			outer.startRefreshAnimation();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
