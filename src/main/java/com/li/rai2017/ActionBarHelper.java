/*
 * Static helpers that the screens call to set up their action bar and to handle menu taps.
 * findActivityIndex finds a screen's position in its dashboard's class-name list. setupForActivity
 * sets the title when the bar is built, and refreshForActivity later reselects that position when
 * the bar navigates by list. handleMenuItem answers the Home and About items.
 */
package com.li.rai2017;

import android.app.Activity;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/** Sets up the action bar of the app's screens and handles their menu items. */
public final class ActionBarHelper {

    /**
     * Private, since the class has only static methods and is never instantiated.
     */
    private ActionBarHelper() {
    }

    public static void setHomeOptions(ActionBar actionBar, boolean showHome, boolean homeAsUp) {
        actionBar.setDisplayShowHomeEnabled(showHome);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public static void setTitle(ActionBar actionBar, String title) {
        // Title display is switched on first, so the title set next shows even if the bar had
        // titles hidden.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(title);
    }

    /** The position of the activity among its dashboard's class names, or -1. */
    public static int findActivityIndex(Activity activity) {
        if (activity instanceof ClassNamesProvider) {
            String[] classNames = ((ClassNamesProvider) activity).getClassNamesArray(activity);
            // The match is by simple name, so the class-name strings carry no package; if a name
            // appears twice, the first position wins.
            String name = activity.getClass().getSimpleName();
            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(classNames[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static void setupForActivity(Activity activity, ActionBar actionBar, int activityIndex) {
        // The selection is left to refreshForActivity, which the screen calls in onStart.
        setTitle(actionBar, activity.getTitle().toString());
    }

    /** Keeps the activity's entry selected when the bar navigates by list. */
    public static void refreshForActivity(ActionBar actionBar, int activityIndex) {
        // A -1 from findActivityIndex means the activity is not listed, so nothing is selected in
        // that case.
        if (actionBar != null && activityIndex >= 0
                && actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
            actionBar.setSelectedNavigationItem(activityIndex);
        }
    }

    /** Home closes the screen and About shows dialog 0; true when the item was handled. */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            activity.finish();
            return true;
        }
        if (id == R.id.about) {
            activity.showDialog(0);
            return true;
        }
        return false;
    }
}
