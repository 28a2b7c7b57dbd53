/*
 * Keeps a pixel's hue and pushes it to full brightness; the result is always opaque, because
 * Color.rgb drops the input alpha.
 */
package camera.capture.util;

import android.graphics.Color;

/**
 * Colour helpers for camera frames.
 */
public class ImageUtils {
    /**
     * Camera pixels are dim; the colour is stretched so its strongest channel reaches 255, keeping
     * its hue and saturation. Black stays black.
     */
    public static int correctColor(int color) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        int max = Math.max(r, Math.max(g, b));
        if (max == 0) return Color.rgb(0, 0, 0);
        // Integer division rounds down; for example, (50,100,25) has max 100 and becomes
        // (127,255,63).
        return Color.rgb(r * 255 / max, g * 255 / max, b * 255 / max);
    }
}
