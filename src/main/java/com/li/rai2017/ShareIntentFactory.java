/*
 * Builds a plain-text ACTION_SEND intent whose text is the app's name, for the share menu item to
 * offer to other apps.
 */
package com.li.rai2017;

import android.app.Activity;
import android.content.Intent;

/** Makes the intent that the share menu item hands to other apps. */
public final class ShareIntentFactory {

    private ShareIntentFactory() {
    }

    public static Intent createShareIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name));
        return intent;
    }
}
