/*
 * Static hooks, one for each lifecycle step plus root-view attachment and Back, that the screens
 * call from their own callbacks. Every body is empty, so calling them in any order, or not at all,
 * changes nothing.
 */
package com.li.rai2017;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in: the lifecycle hooks that the app's screens call. In this code nothing gives them
 * work (no ads, analytics or tracking here), so each hook does nothing.
 */
public final class ActivityLifecycleHelper {

    private ActivityLifecycleHelper() {
    }

    public static void attachToRootView(Activity activity, LinearLayout rootView) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onBackPressed(Activity activity) {
    }
}
