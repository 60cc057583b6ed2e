package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.widget.Toast;

final class Audio522354$19 implements Runnable
{
  final Audio522354 this$0;
  
  Audio522354$19(Audio522354 activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
