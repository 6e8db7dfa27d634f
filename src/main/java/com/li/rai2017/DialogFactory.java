/*
 * Builds the About dialog that ActionBarHelper.handleMenuItem opens through showDialog(0). It has
 * R.string.about as the title, the app name as the message, and an OK button with no listener,
 * which just dismisses the dialog.
 */
package com.li.rai2017;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** Makes the dashboard's dialog 0, which tells the app's name. */
public final class DialogFactory {

    private DialogFactory() {
    }

    public static Dialog createDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.about)
                .setMessage(R.string.app_name)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
