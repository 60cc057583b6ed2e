package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522363TrackInfoCallback implements TrackInfoCallback {

    final Audio522363 audio;
    final AudioItem item;

    Audio522363TrackInfoCallback
	(Audio522363 audio, AudioItem audioItem)
	{
	   this.audio = audio;
	   item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.startBlinking();
		audio.trackInfoTitle = item.title;
		// Blank values when no info arrived, so the views never show fields from a previously
		// shown item.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always blank here, and the title and description always come from the item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.startRefreshAnimation();
		audio.showingTrackInfo = true;
		audio.updateList();
		audio.showDialog(2);
	}
}
