/*
 * Shrinks a bitmap larger than the platform app-icon size into a square, icon-sized bitmap,
 * keeping its aspect ratio and centring it. The size is cached in static fields after the first
 * read. One static Canvas, Paint and pair of Rects are reused on every call, so calls must not
 * overlap across threads.
 */
package me.galnetra.android.freezer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;

/**
 * Helper class to scale Bitmaps
 */
final class BitmapScaler {

    private static final Paint paint = new Paint();
    private static final Rect dstRect = new Rect();
    private static final Rect srcRect = new Rect();
    private static int iconWidth = -1;
    private static int iconHeight = -1;
    private static Canvas canvas = new Canvas();

    static {
        // PaintFlagsDrawFilter takes the bits to clear and then the bits to set: dithering is
        // turned off and bitmap filtering is turned on.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint
                .FILTER_BITMAP_FLAG));
    }


    static Bitmap scaleToAppIcon(Bitmap bitmap, Context context) {
        // Need to scale icons for the current app
        if (iconWidth == -1) {
            // Both dimensions take the same value, so the target is square; -1 marks a size not
            // read yet.
            iconHeight = iconWidth =
                    (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
        }

        int width = iconWidth;
        int height = iconHeight;

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // Bitmaps that already fit, or a non-positive icon size, return the same bitmap object.
        if (width > 0 && height > 0 && (width < bitmapWidth || height < bitmapHeight)) {
            final float ratio = (float) bitmapWidth / bitmapHeight;

            // For example, with icon size 48 and a 200x100 bitmap, the ratio is 2.0. Height
            // becomes 24 and width stays 48, so left is 0, top is 12 and the image fills rows 12
            // to 36.
            if (bitmapWidth > bitmapHeight) {
                height = (int) (width / ratio);
            } else if (bitmapHeight > bitmapWidth) {
                width = (int) (height * ratio);
            }

            // Letterboxed results need transparent padding, so they use ARGB_8888; an exact fit
            // keeps the source config.
            final Bitmap.Config c =
                    (width == iconWidth && height == iconHeight) ? bitmap.getConfig() : Bitmap
                            .Config.ARGB_8888;
            final Bitmap newBitmap = Bitmap.createBitmap(iconWidth, iconHeight, c);
            final Canvas canvas = BitmapScaler.canvas;
            final Paint paint = BitmapScaler.paint;
            canvas.setBitmap(newBitmap);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            int left = (iconWidth - width) / 2;
            int top = (iconHeight - height) / 2;
            dstRect.set(left, top, left + width, top + height);
            srcRect.set(0, 0, bitmapWidth, bitmapHeight);
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            return newBitmap;
        }

        return bitmap;
    }
}
