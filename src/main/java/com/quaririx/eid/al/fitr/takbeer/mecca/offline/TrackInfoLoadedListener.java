package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

/**
* Fills the track info of the activity from the loaded tags and shows it.
*/
final class TrackInfoLoadedListener implements TrackInfoCallback {
	final Audio522364 audio;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio522364 audio, AudioItem track) {
		this.audio = audio;
		item = track;
	}
	
	/**
	* Copies the loaded data (or empty values if there is none) into the
	* activity and shows the info dialog.
	*/
	@Override
	public final void onTrackInfo (TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		// Reset first so fields left from an earlier track are not shown.
		audio.stopBlink();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The comment is always cleared; TrackInfo is not read for it.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.startRefresh();
		// Set after refreshDisplay and before the dialog is prepared and shown.
		audio.showingTrackInfo = true;
		audio.setupList();
		audio.showDialog(2);
	}
	
}
