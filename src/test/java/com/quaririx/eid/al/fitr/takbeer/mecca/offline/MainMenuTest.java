/*
 * Robolectric tests of the main menu. Each class name in the main_menu_screens string array must
 * appear as one row of menu_list, in the array's order, labelled with that screen's title string,
 * and clicking the row must start that class. The options menu's about item must start
 * AndromoAboutActivity.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void listsEachScreenByTitleAndOpensIt() throws Exception {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        String[] screens = menu.getResources().getStringArray(R.array.main_menu_screens);
        ListView list = menu.findViewById(R.id.menu_list);
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            Class<?> screen = Class.forName(screens[i]);
            // The title comes from a naming rule: a screen class named Foo needs a string resource
            // Foo_activity_title. If it is missing, getIdentifier gives 0 and getString(0) throws,
            // so the test fails.
            int titleId = menu.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", menu.getPackageName());
            assertEquals(menu.getString(titleId), list.getAdapter().getItem(i));
            list.performItemClick(null, i, i);
            // getNextStartedActivity removes the intent it returns, so each pass of the loop
            // checks only the intent its own click started.
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(screen.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void optionsMenuOpensAbout() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        shadowOf(menu).clickMenuItem(R.id.about);
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
