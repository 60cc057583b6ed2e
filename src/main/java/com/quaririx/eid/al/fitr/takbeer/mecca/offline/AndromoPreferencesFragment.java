package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * A base class for the the Preferences Fragment which is used to show settings/options in the app.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Final and empty, so subclasses cannot supply their own onCreatePreferences().
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
