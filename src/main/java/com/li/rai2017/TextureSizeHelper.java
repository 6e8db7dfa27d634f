/*
 * Scales a drawable's bitmap so that it fits the measured maximum texture size. First it decodes
 * only the bounds, and then it picks a power-of-two sample size that still leaves both sides at or
 * above the limits. Finally it scales the decoded bitmap exactly. For example, a 1000x800 image
 * with a 200x200 limit samples by 4, giving about 250x200, and is then scaled by min(0.8, 1.0) to
 * 200x160.
 */
package com.li.rai2017;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/** Keeps images within the largest texture that the screen can draw. */
public final class TextureSizeHelper {

    /** The measured maximum texture size; 0 or less while unknown, when nothing is scaled. */
    static int maxTextureWidth;
    /**
     * Set together with the width on each draw of MaxTextureSizeView; both must be positive before
     * any scaling happens.
     */
    static int maxTextureHeight;

    private TextureSizeHelper() {
    }

    /** Decodes the drawable scaled to fit within the maximum texture size and shows it. */
    public static void loadScaledImage(ImageView imageView, Resources resources, int drawableId) {
        boolean limited = maxTextureWidth > 0 && maxTextureHeight > 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, drawableId, options);
        // Halving while decoding saves memory while the half still covers the limit; the exact
        // fit follows.
        options.inSampleSize = 1;
        // Both halved sides must stay at or above the limits, so sampling never shrinks a side
        // below its limit. For example, 120x80 with a 60x60 limit stops at 1, because 80/2 = 40 <
        // 60.
        while (limited && options.outWidth / (2 * options.inSampleSize) >= maxTextureWidth
                && options.outHeight / (2 * options.inSampleSize) >= maxTextureHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableId, options);
        if (bitmap != null && limited
                && (bitmap.getWidth() > maxTextureWidth || bitmap.getHeight() > maxTextureHeight)) {
            // The smaller ratio keeps the aspect ratio and fits both sides: 120x80 with a 60x60
            // limit gives min(0.5, 0.75) = 0.5, which yields 60x40.
            float scale = Math.min((float) maxTextureWidth / bitmap.getWidth(),
                    (float) maxTextureHeight / bitmap.getHeight());
            // Math.max(1, ...) keeps each side at least 1 pixel, since a very thin image could
            // otherwise round to 0, which createScaledBitmap rejects.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        }
        imageView.setImageBitmap(bitmap);
    }
}
