package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522354$18 implements Runnable
{
  final Audio522354 this$0;
  final AudioItem val$a;
  
  Audio522354$18(Audio522354 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.startTitleBlink();
    this$0.refreshPlaylistAdapter();
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    if (Audio522354_PlaylistManager.isExpanding(this$0))
        this$0.startRefreshSpinner();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
