/*
 * Callback bound to one Audio522354 screen and one AudioItem, so incoming audio info goes to
 * showTrackInfo for that item.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522354StreamInfoCallback implements StreamInfoTask.AudioCallback
{
  final Audio522354 activity;
  final AudioItem item;
  
  Audio522354StreamInfoCallback(Audio522354 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onAudioInfo(StreamStats info)
  {
    activity.showTrackInfo(item, info);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Codes -3 and -1 store the text in lastBadHtml; every other code leaves it unchanged.
    switch (code)
    {
    case -3: 
    case -1: 
      activity.lastBadHtml = html;
      break;
    default: 
      break;
    }
  }
}
