/*
 * Fills the track info fields of Audio522351 for one item from a TrackInfo result, then shows
 * dialog 2, after first removing dialog 3 and stopping the blinking.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522351TrackInfoCallback implements TrackInfoCallback {
  final Audio522351 audio;
  final AudioItem item;
  
  Audio522351TrackInfoCallback(Audio522351 activity, AudioItem audioItem)
  {
    audio = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    audio.stopBlinking();
    audio.trackInfoTitle = item.title;
    // A null result sets artist, album and year to empty strings instead of leaving the previous
    // item's values in place.
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateRefreshItem();
    audio.showingTrackInfo = true;
    audio.refreshPlaylistAdapter();
    audio.showDialog(2);
  }
}
