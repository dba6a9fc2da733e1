/*
 * Stand-in for the camera, written from the app's code (test class path only): the camera's BLE
 * side, read from exilimcore/ble (CameraGattAttributes, BluetoothLeClient, BleDeviceParams,
 * BleScanService). Under Robolectric it builds the camera's GATT services, puts them on every
 * BluetoothGatt the app opens to the camera's address (and accepts the connection), advertises
 * the camera to the app's scan callbacks, sends indications, and reads back what the app wrote
 * (needs @Config(shadows = CameraGattShadow.class)).
 */
package jp.co.dradania.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class CameraGatt {

    public static final UUID SERVICE_WIFI_CONNECTION = UUID.fromString("dfdc0f20-3fbc-11e4-ac8b-0002a5d5c51b");
    /** Device Name, inside the Wi-Fi connection service (BluetoothLeClient.onServicesDiscovered). */
    public static final UUID DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    public static final UUID WIFI_SSID = UUID.fromString("2cfceea0-3fbd-11e4-9e80-0002a5d5c51b");
    public static final UUID WIFI_PASSWORD = UUID.fromString("461975c0-3fbd-11e4-8e5d-0002a5d5c51b");
    public static final UUID CONNECTION_REQUEST_BY_SERVER = UUID.fromString("56224a20-3fbd-11e4-9320-0002a5d5c51b");
    public static final UUID CONNECTION_REQUEST_BY_CLIENT = UUID.fromString("687626e0-3fbd-11e4-be8b-0002a5d5c51b");
    public static final UUID SERVICE_APP_EXECUTION = UUID.fromString("0ee3b000-7525-11e4-8ff3-0002a5d5c51b");
    public static final UUID APP1_EXECUTION = UUID.fromString("6d478180-7525-11e4-9502-0002a5d5c51b");
    public static final UUID SERVICE_ONE_TIME_SHARE = UUID.fromString("ed447460-508f-11e5-b92d-0002a5d5c51b");
    public static final UUID ONE_TIME_SHARE_ALBUM_NAME = UUID.fromString("551aca80-5090-11e5-8b7e-0002a5d5c51b");
    public static final UUID SERVICE_NOTIFY_GET_LOCATION = UUID.fromString("4c72f4e0-5c41-11e5-b472-0002a5d5c51b");
    public static final UUID IMAGE_CAPTURE_TIME = UUID.fromString("75ec05a0-5c41-11e5-96be-0002a5d5c51b");
    public static final UUID SERVICE_CAMERA_SETTING = UUID.fromString("ecf4cfe9-02bd-47ca-aeac-8eea71b7c5e4");
    public static final UUID TIME_INFORMATION = UUID.fromString("0e7228ed-c5d5-45f1-ad44-a6f423cb5e9d");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    private static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;

    private final String mName;
    private final BluetoothAdapter mAdapter;
    private final BluetoothDevice mDevice;
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private final List<BluetoothGattCharacteristic> mIndicating = new ArrayList<>();
    private boolean mPaired;

    /**
     * @param inName the camera's name without the paired mark, e.g. "GZE-0001"
     */
    public CameraGatt(String inAddress, String inName, String inSsid, String inPassword) {
        mName = inName;
        mAdapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mDevice = mAdapter.getRemoteDevice(inAddress);

        BluetoothGattService wifi = service(SERVICE_WIFI_CONNECTION);
        add(wifi, DEVICE_NAME, READ, null);
        add(wifi, WIFI_SSID, READ, inSsid.getBytes(StandardCharsets.UTF_8));
        add(wifi, WIFI_PASSWORD, READ, inPassword.getBytes(StandardCharsets.UTF_8));
        add(wifi, CONNECTION_REQUEST_BY_SERVER, READ | INDICATE, new byte[] {0});
        add(wifi, CONNECTION_REQUEST_BY_CLIENT, WRITE, null);
        add(service(SERVICE_APP_EXECUTION), APP1_EXECUTION, READ | INDICATE, new byte[] {0});
        add(service(SERVICE_ONE_TIME_SHARE), ONE_TIME_SHARE_ALBUM_NAME, READ | INDICATE, null);
        add(service(SERVICE_NOTIFY_GET_LOCATION), IMAGE_CAPTURE_TIME, READ | INDICATE, null);
        add(service(SERVICE_CAMERA_SETTING), TIME_INFORMATION, WRITE, null);
        setPaired(false);

        ShadowBluetoothDevice device = Shadow.extract(mDevice);
        device.setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The camera accepts every GATT connection: services and indications are offered on the
        // new gatt, and the connection completes once connectGatt has returned.
        device.setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            for (BluetoothGattService service : mServices) {
                shadow.addDiscoverableService(service);
            }
            for (BluetoothGattCharacteristic characteristic : mIndicating) {
                shadow.allowCharacteristicNotification(characteristic);
            }
            new Handler(Looper.getMainLooper()).post(gatt::connect);
        });
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /** The advertised and Device Name value: the name, with a trailing space once paired. */
    public String getAdvertisedName() {
        return mPaired ? mName + " " : mName;
    }

    /** A paired camera ends its name with a space; one in pairing mode does not. */
    public void setPaired(boolean inPaired) {
        mPaired = inPaired;
        characteristic(DEVICE_NAME).setValue(getAdvertisedName().getBytes(StandardCharsets.UTF_8));
        ((ShadowBluetoothDevice) Shadow.extract(mDevice)).setName(getAdvertisedName());
    }

    /** Hands one advertisement to every scan callback the app has started; returns how many. */
    public int advertise() {
        byte[] name = getAdvertisedName().getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[3 + 2 + name.length];
        record[0] = 2;
        record[1] = 0x01; // flags
        record[2] = 0x06; // LE general discoverable, no BR/EDR
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 5, name.length);
        ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(record), -50,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(mAdapter.getBluetoothLeScanner());
        List<ScanCallback> callbacks = new ArrayList<>(scanner.getScanCallbacks());
        for (ScanCallback callback : callbacks) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return callbacks.size();
    }

    /** "The camera wants a Wi-Fi connection"; false when the app has not enabled the indication. */
    public boolean requestConnection() {
        return indicate(CONNECTION_REQUEST_BY_SERVER, new byte[] {1});
    }

    /** The capture time of a new image (8 bytes, big-endian) for the app to geotag. */
    public boolean notifyCaptureTime(long inTime) {
        return indicate(IMAGE_CAPTURE_TIME, ByteBuffer.allocate(8).putLong(inTime).array());
    }

    /**
     * Sends inValue to every connected gatt whose client enabled indications on inUuid (wrote
     * ENABLE_INDICATION_VALUE to its 0x2902 descriptor); returns whether one got it.
     */
    public boolean indicate(UUID inUuid, byte[] inValue) {
        BluetoothGattCharacteristic characteristic = characteristic(inUuid);
        characteristic.setValue(inValue);
        if (!Arrays.equals(characteristic.getDescriptor(CCCD).getValue(),
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
            return false;
        }
        boolean sent = false;
        for (BluetoothGatt gatt : ((ShadowBluetoothDevice) Shadow.extract(mDevice)).getBluetoothGatts()) {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            if (shadow.isConnected() && !shadow.isClosed() && shadow.getGattCallback() != null) {
                if (Build.VERSION.SDK_INT >= 33) {
                    shadow.getGattCallback().onCharacteristicChanged(gatt, characteristic, inValue);
                } else {
                    shadow.getGattCallback().onCharacteristicChanged(gatt, characteristic);
                }
                sent = true;
            }
        }
        return sent;
    }

    /** Every value the app wrote to inUuid (e.g. TIME_INFORMATION, CONNECTION_REQUEST_BY_CLIENT). */
    public List<byte[]> getWrites(UUID inUuid) {
        List<byte[]> values = new ArrayList<>();
        for (BluetoothGatt gatt : ((ShadowBluetoothDevice) Shadow.extract(mDevice)).getBluetoothGatts()) {
            Object shadow = Shadow.extract(gatt);
            if (!(shadow instanceof CameraGattShadow)) {
                throw new IllegalStateException("run with @Config(shadows = CameraGattShadow.class)");
            }
            values.addAll(((CameraGattShadow) shadow).getWrites(inUuid));
        }
        return values;
    }

    private BluetoothGattService service(UUID inUuid) {
        BluetoothGattService service = new BluetoothGattService(inUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mServices.add(service);
        return service;
    }

    private void add(BluetoothGattService inService, UUID inUuid, int inProperties, byte[] inValue) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(inUuid,
                inProperties, BluetoothGattCharacteristic.PERMISSION_READ
                | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((inProperties & INDICATE) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            mIndicating.add(characteristic);
        }
        if (inValue != null) {
            characteristic.setValue(inValue);
        }
        inService.addCharacteristic(characteristic);
    }

    private BluetoothGattCharacteristic characteristic(UUID inUuid) {
        for (BluetoothGattService service : mServices) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(inUuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        throw new IllegalArgumentException("no characteristic " + inUuid);
    }
}
