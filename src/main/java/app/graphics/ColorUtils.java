/*
 * Color math helpers: a linear range mapping clamped to its output range, replacing a color's HSV
 * brightness, and turning a color temperature in kelvin into an RGB color.
 */
package app.graphics;

import android.graphics.Color;

public class ColorUtils {

    public static float clampedLerp(float inputMin, float inputMax, float outputMin, float outputMax, float alpha) {
        // A zero-width input range would divide by zero, so the method returns outputMin instead.
        if (inputMax - inputMin == 0) {
            return outputMin;
        }
        // Maps alpha linearly: with input 0..10 and output 0..100, alpha 5 gives 50, and alpha 20
        // gives 200, which the checks below clamp to 100.
        float result = outputMin + (1 * (outputMax - outputMin) * ((alpha - inputMin) / (inputMax - inputMin)));
        if (result > outputMax) {
            result = outputMax;
        }
        if (result < outputMin) {
            result = outputMin;
        }
        return result;
    }

    public static int withBrightness(int color, float brightness) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Android keeps the HSV value in 0..1, so brightness replaces it on that scale while hue
        // and saturation stay the same.
        hsv[2] = brightness;
        return Color.HSVToColor(hsv);
    }

    public static int kelvinToColor(int temperature) {
        if (temperature < 1000) {
            temperature = 1000;
        }
        if (temperature > 40000) {
            temperature = 40000;
        }
        // Integer division works in hundreds of kelvin, so 6550 K becomes 65; the branches below
        // switch at 66 and 19.
        int tmpKelvin = temperature / 100;
        float red;
        float green;
        float blue;
        if (tmpKelvin <= 66) {
            red = 255;
        } else {
            red = tmpKelvin - 60;
            red = (float) Math.pow(red, -0.13320475816726685) * 329.69873F;
            if (red < 0) {
                red = 0;
            }
            if (red > 255) {
                red = 255;
            }
        }
        if (tmpKelvin <= 66) {
            green = tmpKelvin;
            green = (float) Math.log(green) * 99.4708F - 161.11957F;
            if (green < 0) {
                green = 0;
            }
            if (green > 255) {
                green = 255;
            }
        } else {
            green = tmpKelvin - 60;
            green = (float) Math.pow(green, -0.0755148492) * 288.12216F;
            if (green < 0) {
                green = 0;
            }
            if (green > 255) {
                green = 255;
            }
        }
        if (tmpKelvin >= 66) {
            blue = 255;
        } else if (tmpKelvin <= 19) {
            blue = 0;
        } else {
            blue = tmpKelvin - 10;
            blue = (float) Math.log(blue) * 138.51773F - 305.0448F;
            if (blue < 0) {
                blue = 0;
            }
            if (blue > 255) {
                blue = 255;
            }
        }
        // The casts truncate: for 6500 K, red is 255, green is about 254.1 and becomes 254, and
        // blue is about 250.05 and becomes 250.
        return Color.rgb((int) red, (int) green, (int) blue);
    }
}
