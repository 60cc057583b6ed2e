package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

/**
* Fills the track info of the activity from the loaded tags and shows it.
*/
final class TrackInfoLoadedListener implements TrackInfoCallback {
	final Audio522364 audio;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio522364 audiooption, AudioItem track) {
		audio = audiooption;
		item = track;
	}
	
	/**
	* Copies the loaded data (or empty values if there is none) into the
	* activity and shows the info dialog.
	*/
	@Override
	public final void onTrackInfoLoaded (TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		// Reset first so fields left from an earlier track are not shown.
		Audio522364.resetTrackInfo(audio);
		audio.infoTitle = item.title;
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoGenre = info.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		// The comment is always cleared; TrackInfo is not read for it.
		audio.infoComment = "";
		audio.infoFile = item.file;
		Audio522364.refreshDisplay(audio);
		// Set after refreshDisplay and before the dialog is prepared and shown.
		audio.infoLoaded = true;
		Audio522364.prepareInfoDialog(audio);
		audio.showDialog(2);
	}
	
}
