/*
 * Takes the tag lookup result for one AudioItem on an Audio522354 screen, copies it into the
 * screen's trackInfo fields, refreshes the playlist and opens dialog 2 to show them.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522354TrackInfoCallback implements TrackInfoCallback
{
  final Audio522354 activity;
  final AudioItem item;
  
  Audio522354TrackInfoCallback(Audio522354 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed first so it is gone before dialog 2 opens at the end.
    activity.removeDialog(3);
    activity.startTitleBlink();
    activity.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null result blanks artist, album and year so values from an earlier track are not shown.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Cleared on this path even when tags were found.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.startRefreshSpinner();
    // Set before showDialog so the dialog is built with the fields above.
    activity.showingTrackInfo = true;
    activity.refreshPlaylistAdapter();
    activity.showDialog(2);
  }
}
