/*
 * Thin helpers that either load a bitmap from an app resource or build an ARGB_8888 bitmap of a
 * given size filled with one color.
 */
package app.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class BitmapUtils {

    public static Bitmap decodeResource(Context context, int resourceId) {
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    public static final Bitmap createSolidBitmap(int width, int height, int color) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bmp);
        // drawColor fills every pixel of the new bitmap through the canvas.
        c.drawColor(color);

        return bmp;
    }
}
