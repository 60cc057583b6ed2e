/*
 * Shows dialog 2 for one item of Audio522352 without tag data. The adapter is refreshed first;
 * then the title and description are taken from the item and the other fields are emptied.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522352TrackInfoFallback
  implements Runnable
{
  final Audio522352 activity;
  final AudioItem item;

  Audio522352TrackInfoFallback(Audio522352 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.stopBlinking();
    this.activity.refreshAdapter();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The refresh animation starts only while the playlist manager is expanding.
    if (Audio522352_PlaylistManager.isExpanding(this.activity))
        this.activity.startRefreshAnimation();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
