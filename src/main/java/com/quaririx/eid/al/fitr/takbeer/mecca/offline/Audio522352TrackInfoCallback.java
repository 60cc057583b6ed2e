/*
 * Sets the track info fields of Audio522352 for one item from a TrackInfo result. It then starts
 * the refresh animation, marks track info as showing, refreshes the adapter and shows dialog 2.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522352TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio522352 activity;
  final AudioItem item;

  Audio522352TrackInfoCallback(Audio522352 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.stopBlinking();
    this.activity.trackInfoTitle = this.item.title;
    // With a null result, artist, album and year become empty strings, so no value from an earlier
    // item remains.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.startRefreshAnimation();
    this.activity.showingTrackInfo = true;
    this.activity.refreshAdapter();
    this.activity.showDialog(2);
  }
}
