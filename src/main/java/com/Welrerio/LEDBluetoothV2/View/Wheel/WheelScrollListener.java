/*
 * Callbacks that a WheelView fires once when a drag starts and once when it ends.
 */
package com.Welrerio.LEDBluetoothV2.View.Wheel;

/** Told when the user starts and stops scrolling a WheelView. */
public interface WheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
