/*
 * Stand-in for the support library's PreferenceFragmentCompat (see README, "Stand-ins"): the
 * framework PreferenceFragment, with onCreatePreferences as the hook where a subclass adds its
 * preferences.
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }
}
