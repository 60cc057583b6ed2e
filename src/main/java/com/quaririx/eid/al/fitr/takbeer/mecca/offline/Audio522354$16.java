package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

final class Audio522354$16 implements StreamInfoTask.AudioCallback
{
  final Audio522354 this$0;
  final AudioItem val$a;
  
  Audio522354$16(Audio522354 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }
  
  @Override
  public final void onAudioInfo(StreamStats info)
  {
    this$0.showTrackInfo(val$a, info);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    switch (code)
    {
    case -3: 
    case -1: 
      this$0.lastBadHtml = html;
      break;
    default: 
      break;
    }
  }
}
