/*
 * Forwards a stream lookup's stats for one item to Audio522352.showTrackInfo. On error codes -3
 * and -1 it stores the response in lastHtml; other codes change nothing.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522352StreamInfoCallback
  implements StreamInfoTask.AudioCallback
{
  final Audio522352 activity;
  final AudioItem item;

  Audio522352StreamInfoCallback(Audio522352 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onAudioInfo(StreamStats info)
  {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String content, int status)
  {
    if ((status == -3) || (status == -1))
      this.activity.lastHtml = content;
  }
}
