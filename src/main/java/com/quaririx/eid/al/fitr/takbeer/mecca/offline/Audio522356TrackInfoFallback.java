/*
 * Runnable that shows dialog 2 for one AudioItem on an Audio522356 screen without a tag lookup,
 * after removing dialog 3.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522356TrackInfoFallback
  implements Runnable
{
  final Audio522356 owner;
  final AudioItem item;
  
  Audio522356TrackInfoFallback(Audio522356 audio, AudioItem item)
  {
    this.owner = audio;this.item = item;
  }
  
  /**
   * Same display as the track-info callback, but artist, album, year and stream fields are always
   * empty.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    // Here the playlist is refreshed before the fields and showingTrackInfo are set; the callback
    // does it after them.
    this.owner.updateControls();
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    // The refresh animation starts only while the manager's isExpanding is true.
    if (Audio522356_PlaylistManager.isExpanding(this.owner))
        this.owner.updateTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
