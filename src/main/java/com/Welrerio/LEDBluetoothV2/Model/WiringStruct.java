/*
 * Serializable so it can travel as the "WiringStruct" extra; both fields are 0 until they are set.
 */
package com.Welrerio.LEDBluetoothV2.Model;

import java.io.Serializable;

/**
 * Wiring of an RGBW controller: firstWire is the wiring type (1..3), secondWire the channel order (1..3).
 */
public class WiringStruct implements Serializable {
    public int firstWire;
    public int secondWire;
}
