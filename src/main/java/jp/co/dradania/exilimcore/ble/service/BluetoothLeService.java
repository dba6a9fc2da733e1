package jp.co.dradania.exilimcore.ble.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import jp.co.dradania.exilimcore.ble.BleDeviceParams;

/**
 * Service for managing connection and data communication with a GATT server hosted on a  given Bluetooth LE device.
 */
@SuppressWarnings("ALL")
public class BluetoothLeService extends Service {
    /**
     * Device connections are kept per address in mDevices. Every per-device call returns false,
     * null or STATE_INVALID when initialize() has not obtained an adapter or the address has no
     * entry.
     */
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mApplicationId;

    /**
     * These action names are bare. Broadcast actions are built by prefixing them through
     * actionString().
     */
    public final static String ACTION_GATT_CONNECTED = "BluetoothLeService.GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "BluetoothLeService.GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "BluetoothLeService.GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "BluetoothLeService.DATA_AVAILABLE";
    public static final String ACTION_DID_WRITE_CHARACTERISTIC = "BluetoothLeService.DID_WRITE_CHARACTERISTIC";
    public final static String ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC = "BluetoothLeService.DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC";
    public final static String EXTRA_DATA_UUID = ".ble.EXTRA_DATA_UUID";
    public final static String EXTRA_DATA = ".ble.EXTRA_DATA";
    public final static String EXTRA_OPERATION_STATUS = ".ble.OPERATION_STATUS";
    public final static String EXTRA_ADDRESS = ".ble.EXTRA_ADDRESS";

    private final IBinder mBinder = new LocalBinder();

    private HashMap<String, BleDeviceParams> mDevices = new HashMap<>();

    /**
     * Joins the two with a dot, e.g. "com.example" and ACTION_GATT_CONNECTED give
     * "com.example.BluetoothLeService.GATT_CONNECTED". A null applicationId yields the prefix
     * "null.".
     */
    public static String actionString(String applicationId, String action){
        return applicationId+"."+action;
    }
    /**
     * Uses the id stored by initialize(). Before that call, mApplicationId is null and the result
     * starts with "null.".
     */
    public String actionString(String action){
        return actionString(mApplicationId, action);
    }

    /**
     * Inverse of actionString(). An action without the "applicationId." prefix is returned
     * unchanged, and a null action throws on startsWith.
     */
    public static String actionByDeletingApplicationId(String applicationId, String action){
        String remove = applicationId+".";
        String ret = action;
        if(action.startsWith(remove)){
            ret = action.substring(remove.length());
        }
        return ret;
    }

    /**
     * -1 lies outside the BluetoothProfile states it sits beside, so callers can tell "no adapter
     * or unknown device" apart from a real state.
     */
    public final static int STATE_INVALID = -1;
    public final static int STATE_DISCONNECTED = BluetoothProfile.STATE_DISCONNECTED;
    public final static int STATE_CONNECTING = BluetoothProfile.STATE_CONNECTING;
    public final static int STATE_CONNECTED = BluetoothProfile.STATE_CONNECTED;


    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, ("onStartCommand("+intent+", flags="+flags+", startId="+startId+")"));
        return START_REDELIVER_INTENT | START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Hands out the service object itself, so binding clients call its methods directly in the
     * same process.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Closes every known device, but the entries stay in mDevices. A later connect() for the same
     * address reuses that BleDeviceParams.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "onUnbind");
        for (String address : mDevices.keySet()) {
            mDevices.get(address).close();
        }

        return super.onUnbind(intent);
    }


    /**
     * Initializes a reference to the local Bluetooth adapter.
     * @return Return true if the initialization is successful.
     */
    public boolean initialize(String applicationId) {
        // Stored even when the adapter lookup below fails.
        mApplicationId = applicationId;

        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Returns null for a null or unknown address. It never creates an entry; only connect() adds
     * one.
     */
    private BleDeviceParams findWithAddress(String address){
        BleDeviceParams p = null;
        if(address != null && mDevices.containsKey(address)){
            p= mDevices.get(address);
        }
        return p;
    }


    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "connect: BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // One BleDeviceParams per address, created on first connect. No method here removes
        // entries, so the map grows with each distinct address.
        if(!mDevices.containsKey(address)){
            mDevices.put(address, new BleDeviceParams(address, this));
        }

        BleDeviceParams p = findWithAddress(address);
        return p != null ? p.connect(address, mBluetoothAdapter) : false;
    }

    /**
     * Returns STATE_INVALID for an address that was never passed to connect().
     */
    public int getConnectionState(final String address) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "getConnectionState: BluetoothAdapter not initialized");
            return STATE_INVALID;
        }
        BleDeviceParams p = findWithAddress(address);
        return p != null ? p.getConnectionState() : STATE_INVALID;
    }

    /**
     * Disconnects the given device and releases its resources.
     */
    public void disconnectAndClose(final String address) {
        // Leaves the map entry in place, so the same object serves a later connect() to this
        // address.
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "disconnectAndClose: BluetoothAdapter not initialized");
            return;
        }

        BleDeviceParams p = findWithAddress(address);
        if(p != null){
            p.disconnectAndClose();
        }
    }

    /**
     * Disconnects an existing connection or cancels a pending connection of the given device.
     */
    public void disconnect(final String address) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "disconnect: BluetoothAdapter not initialized");
            return;
        }
        BleDeviceParams p = findWithAddress(address);
        if(p != null){
            p.disconnect();
        }
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close(final String address) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "close: BluetoothAdapter not initialized");
            return;
        }
        BleDeviceParams p = findWithAddress(address);
        if(p != null){
            p.close();
        }
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}.
     *
     * @param characteristic The characteristic to read from.
     */
    public boolean readCharacteristic(final String address, final BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "readCharacteristic: BluetoothAdapter not initialized");
            return false;
        }

        BleDeviceParams p = findWithAddress(address);
        return p != null ? p.readCharacteristic(characteristic) : false;
    }

    /**
     * Write the given {@code BluetoothGattCharacteristic}.
     *
     * @param characteristic The characteristic to write.
     */
    public boolean writeCharacteristic(final String address, final BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "writeCharacteristic: BluetoothAdapter not initialized");
            return false;
        }

        BleDeviceParams p = findWithAddress(address);
        return p != null ? p.writeCharacteristic(characteristic) : false;
    }

    /**
     * False means no adapter or no entry for the address. Otherwise the result comes from
     * BleDeviceParams.requestMtu().
     */
    public boolean requestMtu(final String address, final int mtu) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "requestMtu: BluetoothAdapter not initialized");
            return false;
        }

        BleDeviceParams p = findWithAddress(address);
        return p != null ? p.requestMtu(mtu) : false;
    }

    /**
     * Enables or disables notification on a given characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    public boolean setCharacteristicNotification(final String address,
                                              final BluetoothGattCharacteristic characteristic,
                                              final boolean enabled) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "setCharacteristicNotification: BluetoothAdapter not initialized");
            return false;
        }

        BleDeviceParams p = findWithAddress(address);
        return p != null ? p.setCharacteristicNotification(characteristic, enabled) : false;
    }

    /**
     * Enables or disables notification on a given characteristic through
     * {@code BleDeviceParams#setMtCharacteristicNotification}.
     *
     * @param characteristic Characteristic to act on.
     */
    public boolean setMtCharacteristicNotification(final String address,
                                                   final BluetoothGattCharacteristic characteristic,
                                                   final boolean enabled) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "setMtCharacteristicNotification: BluetoothAdapter not initialized");
            return false;
        }

        BleDeviceParams p = findWithAddress(address);
        return p != null ? p.setMtCharacteristicNotification(characteristic, enabled) : false;
    }

    /**
     * Retrieves a list of supported GATT services on the given device.
     *
     * @return A {@code List} of supported services, or null if unavailable.
     */
    public List<BluetoothGattService> getSupportedGattServices(final String address) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "getSupportedGattServices: BluetoothAdapter not initialized");
            return null;
        }
        BleDeviceParams p = findWithAddress(address);
        return p != null ? p.getSupportedGattServices() : null;
    }

    /**
     * Returns BluetoothGattService corresponding to a provided UUID.
     *
     * @param uuid The UUID of the service to retrieve.
     * @return GATT service object corresponding to the provided UUID, or null if unavailable.
     */
    public BluetoothGattService getService(final String address, final UUID uuid) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "getService: BluetoothAdapter not initialized");
            return null;
        }
        BleDeviceParams p = findWithAddress(address);
        return p != null ? p.getService(uuid) : null;
    }

}
