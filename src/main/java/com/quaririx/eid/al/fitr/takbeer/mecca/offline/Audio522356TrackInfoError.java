/*
 * Runnable for one Audio522356 screen: removes dialog 3, then shows a long toast that track info
 * could not be retrieved.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.widget.Toast;

final class Audio522356TrackInfoError
  implements Runnable
{
  final Audio522356 owner;
  
  Audio522356TrackInfoError(Audio522356 audio)
  {
    this.owner = audio;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
