package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.widget.Toast;

/**
 * Removes the progress dialog and tells the user that the track info could not be retrieved.
 */
final class Audio522071TrackInfoError implements Runnable {
    
    /**
     * The parent class, used to invoke its inner methods.
     */
    final Audio522071 outer;
    /**
     * Default constructor.
     * 
     * @param parent The parent class, used to invoke its inner methods.
     */
    Audio522071TrackInfoError(Audio522071 parent) {
        super();
        this.outer = parent;
    }
    
   
    @Override
    public final void run() {
        // Only removes dialog 3 and shows the toast; showingTrackInfo and the track fields keep
        // their previous values.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 
            Toast.LENGTH_LONG).show();
    }
}
