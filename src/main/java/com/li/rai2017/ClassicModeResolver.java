/*
 * Compares the mode string with "classic"; any other value, including null, resolves to false.
 */
package com.li.rai2017;

import android.content.Context;

/** Tells whether a screen shows the given dashboard mode; this app has the classic one only. */
public class ClassicModeResolver {

    static final String CLASSIC = "classic";

    public boolean resolve(Context context, String mode) {
        return CLASSIC.equals(mode);
    }
}
