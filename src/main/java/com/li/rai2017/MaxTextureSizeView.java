/*
 * A view that draws nothing. On every draw it stores the canvas's maximum bitmap width and height
 * in TextureSizeHelper, which then limits image loads.
 */
package com.li.rai2017;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/** Draws nothing; the first canvas that it is drawn on tells the maximum texture size. */
public class MaxTextureSizeView extends View {

    public MaxTextureSizeView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextureSizeHelper.maxTextureWidth = canvas.getMaximumBitmapWidth();
        TextureSizeHelper.maxTextureHeight = canvas.getMaximumBitmapHeight();
    }
}
