package com.Welrerio.LEDBluetoothV2;

/**
 * Attribute arrays of the app's custom views (declared in res/values/attrs_views.xml).
 */
public final class StyleableAttrs {
    /** [0] = wheelImage (reference) */
    public static final int[] HSV_BRIGHTNESS_WHEEL = R.styleable.HSVBrightnessWheel;
    /** [0] = gridWidth (integer, dp), [1] = gridHeight (integer, dp), [2] = gridInitColor (color) */
    public static final int[] GRID_COLOR = R.styleable.GridColor;
}
