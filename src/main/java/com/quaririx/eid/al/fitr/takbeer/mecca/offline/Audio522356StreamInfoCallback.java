/*
 * Passes a stream lookup's stats for one item to Audio522356.showTrackInfo. An error keeps its
 * text in lastHtml only for codes -3 and -1; for any other code the method returns early.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522356StreamInfoCallback
  implements StreamInfoTask.AudioCallback
{
  final Audio522356 owner;
  final AudioItem item;
  
  Audio522356StreamInfoCallback(Audio522356 audio, AudioItem item)
  {
    this.owner = audio;this.item = item;
  }
  
  @Override
  public final void onAudioInfo(StreamStats info)
  {
    this.owner.showTrackInfo(this.item, info);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    if ((code != -3) && (code != -1)) {
      return;
    }
    this.owner.lastHtml = html;
  }
}
