/*
 * Runnable for one Audio522354 screen: removes dialog 3 and shows a long toast that track info
 * could not be retrieved.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.widget.Toast;

final class Audio522354TrackInfoError implements Runnable
{
  final Audio522354 activity;
  
  Audio522354TrackInfoError(Audio522354 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
