/*
 * Runnable that opens dialog 2 for one AudioItem on an Audio522354 screen without tags: only title
 * and description come from the item, the rest are blanked.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522354TrackInfoFallback implements Runnable
{
  final Audio522354 activity;
  final AudioItem item;
  
  Audio522354TrackInfoFallback(Audio522354 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.startTitleBlink();
    // Here the adapter is refreshed before the fields and showingTrackInfo are set.
    activity.refreshPlaylistAdapter();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The spinner starts only while the playlist manager reports expanding.
    if (Audio522354_PlaylistManager.isExpanding(activity))
        activity.startRefreshSpinner();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
