/*
 * A hook that screens call once they are created; its body is empty, so a call has no effect.
 */
package com.li.rai2017;

import android.app.Activity;

/**
 * Plain stand-in: the hook that a screen calls once it is created. In this code nothing gives it
 * work (no ads, analytics or tracking here), so it does nothing.
 */
public final class StartupTracker {

    private StartupTracker() {
    }

    public static void onActivityCreated(Activity activity) {
    }
}
