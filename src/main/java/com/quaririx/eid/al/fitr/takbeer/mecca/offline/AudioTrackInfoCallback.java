/*
 * Fills the Audio522355 track-info fields for one AudioItem from a TrackInfo result, then shows
 * dialog 2 in place of dialog 3 and restarts the fallback timer.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class AudioTrackInfoCallback implements TrackInfoCallback {
	final Audio522355 audio;
	final AudioItem item;

	AudioTrackInfoCallback(Audio522355 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.cancelDialogFallbackTimer();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank; the title and
		// description always come from the item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.dismissTrackInfoDialog();
		audio.showingTrackInfo = true;
		// The timer starts again only after every field is set and the old dialog is dismissed,
		// just before showDialog(2).
		audio.startDialogFallbackTimer();
		audio.showDialog(2);
	}
}
