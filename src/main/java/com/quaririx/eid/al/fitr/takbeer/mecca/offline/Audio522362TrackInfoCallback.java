package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522362TrackInfoCallback implements TrackInfoCallback {final Audio522362 outer;final AudioItem item;
										  Audio522362TrackInfoCallback(Audio522362 audio, AudioItem item){outer=audio;this.item=item;}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. When no track info came back, artist,
		// album and year are blank, and shoutcast is always blank.
		outer.removeDialog(3);
		outer.stopBlinking();
		outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.startRefreshAnimation();
		outer.showingTrackInfo = true;
		outer.refreshPlaylistView();
		outer.showDialog(2);
	}
}
