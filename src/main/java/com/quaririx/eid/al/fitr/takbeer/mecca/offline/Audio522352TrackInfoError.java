/*
 * Runnable for one Audio522352 screen that, when run, removes dialog 3 and shows a long toast that
 * track info is unavailable, changing no track fields.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.widget.Toast;

final class Audio522352TrackInfoError
  implements Runnable
{
  final Audio522352 activity;

  Audio522352TrackInfoError(Audio522352 audio)
  {
    this.activity = audio;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is closed before the message is shown.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
