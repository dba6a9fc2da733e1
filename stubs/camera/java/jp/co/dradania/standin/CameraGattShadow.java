/*
 * Stand-in for the camera, written from the app's code (test class path only): a Robolectric
 * shadow of BluetoothGatt that keeps every characteristic write the app makes (time information,
 * connection request by client), which the stand-in camera's GATT server (CameraGatt) reads back.
 * Robolectric 4.18.1's ShadowBluetoothGatt already answers readCharacteristic through the
 * callback (checked with javap), so only writes are added here. Use with
 * @Config(shadows = CameraGattShadow.class).
 */
package jp.co.dradania.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class CameraGattShadow extends ShadowBluetoothGatt {

    private final List<UUID> mWrittenUuids = new ArrayList<>();
    private final List<byte[]> mWrittenValues = new ArrayList<>();

    @Override
    @Implementation(minSdk = 26)
    protected boolean writeCharacteristic(BluetoothGattCharacteristic inCharacteristic) {
        byte[] value = inCharacteristic.getValue();
        boolean result = super.writeCharacteristic(inCharacteristic);
        if (result) {
            synchronized (mWrittenUuids) {
                mWrittenUuids.add(inCharacteristic.getUuid());
                mWrittenValues.add(value == null ? new byte[0] : value.clone());
            }
        }
        return result;
    }

    /** The values written to the characteristic inUuid through this gatt, oldest first. */
    List<byte[]> getWrites(UUID inUuid) {
        List<byte[]> values = new ArrayList<>();
        synchronized (mWrittenUuids) {
            for (int i = 0; i < mWrittenUuids.size(); i++) {
                if (mWrittenUuids.get(i).equals(inUuid)) {
                    values.add(mWrittenValues.get(i));
                }
            }
        }
        return values;
    }
}
