/*
 * Builds the start screen from a resource array of activity class names. Each entry's label, as
 * declared in the manifest, is read through PackageManager and used as the list text, and tapping
 * an item launches the activity with that class name. The options menu comes from the
 * AndromoActivity helper.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The screen the app starts on: lists the audio screens named in R.array.main_menu_screens by
 * their titles and opens the one tapped. Its options menu opens the About screen.
 */
public class MainMenuActivity extends AndromoActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.main_menu);
        final String[] screens = getResources().getStringArray(R.array.main_menu_screens);
        // titles runs parallel to screens, so a list position maps directly to screens[position].
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++) {
            try {
                titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, screens[i]), 0)
                        .loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A name missing from the manifest fails the screen at once rather than listing an
                // entry that could not be opened.
                throw new IllegalStateException("Screen not declared in the manifest: " + screens[i], e);
            }
        }
        ListView list = (ListView) findViewById(R.id.menu_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent().setClassName(this, screens[position])));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }
}
