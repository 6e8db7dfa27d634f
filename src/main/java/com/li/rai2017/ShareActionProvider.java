package com.li.rai2017;

import android.content.Context;
import android.content.Intent;

/** ActionBarSherlock's share provider under the two names that the dashboard calls. */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

    public ShareActionProvider(Context context) {
        super(context);
    }

    /** Sets the file that keeps the share history. */
    public void a(String shareHistoryFileName) {
        setShareHistoryFileName(shareHistoryFileName);
    }

    /** Sets the intent that a share sends. */
    public void a(Intent shareIntent) {
        setShareIntent(shareIntent);
    }
}
