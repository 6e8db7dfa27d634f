/*
 * Builds an explicit intent for an activity of this app from a bare class name and starts it,
 * passing the tapped label along as the title.
 */
package com.li.rai2017;

import android.app.Activity;
import android.content.Intent;

/** Starts the dashboard's activities. */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    /**
     * Starts the activity of this package named by className, such as "Dashboard_000", with the
     * tapped item's label as its title extra.
     */
    public static void launch(Activity activity, String className, String label) {
        Intent intent = new Intent();
        // The runtime package name is prefixed, so "Dashboard_000" becomes
        // <package>.Dashboard_000.
        intent.setClassName(activity, activity.getPackageName() + "." + className);
        intent.putExtra(Intent.EXTRA_TITLE, label);
        activity.startActivity(intent);
    }
}
