package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

/**
 * Shows the info dialog for a track without loaded tag data.
 */
final class TrackInfoApplier implements Runnable {
	final Audio522364 audio;
	final AudioItem item;
	
	TrackInfoApplier(Audio522364 audiooption, AudioItem track) {
		audio = audiooption;
		item = track;
	}

	/**
	 * Sets the title and file of the track, clears the other fields and
	 * shows the info dialog.
	 */
	@Override
	public final void run () {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		Audio522364.resetTrackInfo(audio);
		// Unlike TrackInfoLoadedListener, the dialog is prepared before the fields are filled.
		Audio522364.prepareInfoDialog(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoFile = item.file;
		Audio522364.refreshDisplay(audio);
		audio.infoLoaded = true;
		audio.showDialog(2);
	}
	
}
