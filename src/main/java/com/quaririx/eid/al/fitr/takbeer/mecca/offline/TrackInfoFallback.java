/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description, with
 * artist, album, year and shoutcast blank, after it closes dialog 3 and restarts the fallback
 * timer.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class TrackInfoFallback implements Runnable {
	final Audio522355 audio;
	final AudioItem item;

	TrackInfoFallback(Audio522355 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.cancelDialogFallbackTimer();
		audio.startDialogFallbackTimer();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The open track-info dialog is dismissed only while the playlist manager's stored status
		// is EXPANDING.
		if (Audio522355_PlaylistManager.isExpanding(audio))
			audio.dismissTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
