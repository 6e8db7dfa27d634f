package com.li.rai2017;

import android.content.Context;

/** A screen whose dashboard items name the activities that they open. */
public interface ClassNamesProvider {

    /** The class names of the activities, in the order of the items. */
    String[] getClassNamesArray(Context context);
}
