package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.widget.Toast;

final class Audio522351TrackInfoError
  implements Runnable
{
  final Audio522351 audio;
  
  Audio522351TrackInfoError(Audio522351 activity)
  {
    audio = activity;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // Unlike the other handlers, this one does not show dialog 2.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
