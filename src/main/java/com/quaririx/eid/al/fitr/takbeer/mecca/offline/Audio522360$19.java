package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.widget.Toast;

final class Audio522360$19 implements Runnable {

    final Audio522360 this$0;

    Audio522360$19(Audio522360 audiostream)
    {
        this$0 = audiostream;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The flag value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
