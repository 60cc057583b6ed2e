/*
 * Fills the track fields of Audio522356 for one item from a TrackInfo result, emptying artist,
 * album and year when it is null, then shows dialog 2. These are the fields getTrackInfoTexts
 * returns.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522356TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio522356 owner;
  final AudioItem item;
  
  Audio522356TrackInfoCallback(Audio522356 audio, AudioItem item)
  {
    this.owner = audio;this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.owner.removeDialog(3);
    // resetTrackInfo stops the time blink, updateTrackInfo starts the refresh animation and
    // updateControls refreshes the playlist adapter.
    this.owner.resetTrackInfo();
    this.owner.trackTitle = this.item.title;
    if (info != null)
    {
      this.owner.trackArtist = info.artist;
      this.owner.trackAlbum = info.album;
      this.owner.trackYear = info.year;
    }
    else
    {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    this.owner.updateTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.updateControls();
    this.owner.showDialog(2);
  }
}
