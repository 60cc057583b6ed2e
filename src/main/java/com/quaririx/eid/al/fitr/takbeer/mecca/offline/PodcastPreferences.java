package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's choices for playing podcast episodes, from the app's default preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** How episodes are played; STREAM unless the preference "player_type" names another. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
