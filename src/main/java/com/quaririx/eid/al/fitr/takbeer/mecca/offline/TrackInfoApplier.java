/*
 * Switches the owner into showing track info for one item: it keeps the title and description and
 * blanks the artist, album, year and shoutcast fields.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class TrackInfoApplier implements Runnable {
	final Audio522072 owner;
	final AudioItem item;

	TrackInfoApplier(Audio522072 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTimeBlink();
		owner.refreshPlaylistAdapter();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The refresh animation starts only while the persisted playlist status reads as
		// expanding.
		if (Audio522072_PlaylistManager.isExpanding(owner))
			owner.startRefreshAnimation();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
