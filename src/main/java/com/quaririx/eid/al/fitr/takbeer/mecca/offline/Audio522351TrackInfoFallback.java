/*
 * Shows dialog 2 for one item of Audio522351 with only its title and description, after removing
 * dialog 3 and stopping the blinking. The tag fields are set to empty strings.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522351TrackInfoFallback implements Runnable {
  final Audio522351 audio;
  final AudioItem item;
  
  Audio522351TrackInfoFallback(Audio522351 activity, AudioItem audioItem)
  {
    audio = activity;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.stopBlinking();
    audio.refreshPlaylistAdapter();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // The refresh item is updated only while the playlist manager is expanding.
    if (Audio522351_PlaylistManager.isExpanding(audio))
        audio.updateRefreshItem();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
