/*
 * Handles the result of a stream lookup for one audio item on screen Audio522351. Stats go to
 * showTrackInfo for that item, and an error may keep its response text in lastHtml.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522351StreamInfoCallback implements StreamInfoTask.AudioCallback {
  final Audio522351 audio;
  final AudioItem item;
  
  Audio522351StreamInfoCallback(Audio522351 activity, AudioItem audioItem)
  {
    audio = activity;
    item = audioItem;
  }
  
  @Override
  public final void onError(String response, int code)
  {
    // the response is only kept for codes -3 and -1
    if ((code == -3) || (code == -1)) {
      audio.lastHtml = response;
    }
  }
  
  @Override
  public final void onAudioInfo(StreamStats audioInfo)
  {
    audio.showTrackInfo(item, audioInfo);
  }
}
