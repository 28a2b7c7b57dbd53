// Stands in for nothing of the app: a test-only Robolectric shadow of android.bluetooth.BluetoothGatt
// that tells LedDevice when the app calls setCharacteristicNotification, so a LedDevice sends
// notifications only where Android would deliver them. Register it with
// @Config(shadows = LedGattShadow.class) or "shadows=stubs.device.LedGattShadow" in
// robolectric.properties; without it LedDevice delivers every notification.
package stubs.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Offers each notification toggle to LedDevice first; only when it returns false does
 * ShadowBluetoothGatt handle the call.
 */
@Implements(BluetoothGatt.class)
public class LedGattShadow extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt self;

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return LedDevice.onSetNotification(self, characteristic, enable)
                || super.setCharacteristicNotification(characteristic, enable);
    }
}
