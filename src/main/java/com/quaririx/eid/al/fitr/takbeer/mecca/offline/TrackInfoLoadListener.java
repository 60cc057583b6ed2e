/*
 * Fills the owner's track-info fields for one item from a TrackInfo, then refreshes the adapter
 * and shows dialog 2, always starting the refresh animation.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class TrackInfoLoadListener implements TrackInfoCallback {
	final Audio522072 owner;
	final AudioItem item;

	TrackInfoLoadListener(Audio522072 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopTimeBlink();
		owner.trackInfoTitle = item.title;
		// A null trackInfo falls back to empty artist, album and year, so the dialog still opens
		// with the item's title and description.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.startRefreshAnimation();
		owner.showingTrackInfo = true;
		owner.refreshPlaylistAdapter();
		owner.showDialog(2);
	}
}
