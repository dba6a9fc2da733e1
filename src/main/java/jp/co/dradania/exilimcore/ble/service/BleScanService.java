/*
 * Runs BLE scanning as a started Service that alternates scan and pause windows using
 * AlarmManager. An outside intent sets the shared running flag. scanBleDevices starts a scan and
 * schedules the stop intent. afterScanBleDevices stops the scan, schedules the start intent and
 * stops the service until the alarm brings it back. Results reach onScan, which builds a BleDevice
 * for validateBleDeviceSet; that method keeps a static set of recent devices, drops stale ones and
 * broadcasts the named ones sorted. Subclasses tune timing and the running flag through the
 * protected methods at the end.
 */
package jp.co.dradania.exilimcore.ble.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import jp.co.dradania.exilimcore.ble.BleDevice;

/**
 * Common Service for BLE device scan(Beacon scanning) implementation.
 */
public class BleScanService extends Service {

    public static final String ACTION_DEVICE_DETECTED = "BleScanService.action.DEVICE_DETECTED";
    public static final String ACTION_BLE_STATUS = "BleScanService.action.BLE_STATUS";

    /**
     * argument key for {@link #ACTION_DEVICE_DETECTED}.
     */
    public static final String EXTRA_ARRAY_BLEDEVICES = "BleScanService.extra.arrayBleDevices";

    /**
     * argument for {@link #ACTION_BLE_STATUS}.
     */
    public static final String EXTRA_BLE_STATUS =  "BleScanService.extra.BLE_STATUS";

    public static final int BLE_STATUS_OK = 0;
    public static final int BLE_STATUS_DISABLED = 1;
    public static final int BLE_STATUS_NOT_AVAILABLE = 2;


    public static final String EXTRA_APPLICATION_ID = "BleScanService.extra.APPLICATION_ID";
    public static final String EXTRA_SCAN_STATE = "BleScanService.extra.scanState";

    private static final String EXTRA_IS_FROM_SERVICE = "BleScanService.extra.isFromService";
    private static final String EXTRA_IS_SCANNING = "BleScanService.extra.isScanning";

    private static final String TAG = BleScanService.class.getSimpleName();

    /**
     * Minimum remaining time until the next scan for stopping the service.
     */
    private static final int SERVICE_STOP_TIME_THRESHOLD = 100;

    /**
     * These are static so the device set and running flag survive the stopSelf between windows.
     * Each restart runs onCreate again but keeps them.
     */
    protected static HashSet<BleDevice> sSetBleDevices;
    protected static boolean sIsScanRunning;


    protected String mApplicationId;

    /**
     * Self-addressed intents fired by the alarms. The start intent (isScanning false) leads to
     * scanBleDevices and the stop intent (isScanning true) to afterScanBleDevices. Both set
     * isFromService, so they never change the running flag.
     */
    protected Intent mIntentScanStart;
    protected Intent mIntentScanStop;

    protected BluetoothManager mBluetoothManager;
    protected BluetoothAdapter mBluetoothAdapter;
    protected BluetoothLeScanner mBluetoothLeScanner;
    protected ScanCallback mScanCallback;
    protected BluetoothAdapter.LeScanCallback mLeScanCallback;

    /**
     * action name for {@link #ACTION_DEVICE_DETECTED} and {@link #ACTION_BLE_STATUS}.
     *
     * @param pckageName
     * @param action confirming {@link #ACTION_DEVICE_DETECTED} for example.
     * @return
     */
    public static String actionString(String pckageName, String action) {
        // Example: package "com.example" and ACTION_DEVICE_DETECTED give
        // "com.example.BleScanService.action.DEVICE_DETECTED".
        return pckageName + "." + action;
    }

    /**
     * Deleting <code>applicationId</code> name from <code>action</code>.
     *
     * @param applicationId
     * @param action
     */
    public static String actionByDeletingApplicationId(String applicationId, String action) {
        // The prefix and the dot after it are cut only when action starts with applicationId;
        // otherwise action is returned unchanged.
        if (action.startsWith(applicationId)) {
            return action.substring((applicationId + ".").length());
        }
        return action;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"onCreate");

        mIntentScanStart = new Intent(this, BleScanService.class);
        mIntentScanStart.putExtra(EXTRA_IS_FROM_SERVICE, true);
        mIntentScanStart.putExtra(EXTRA_IS_SCANNING, false);

        mIntentScanStop = new Intent(this, BleScanService.class);
        mIntentScanStop.putExtra(EXTRA_IS_FROM_SERVICE, true);
        mIntentScanStop.putExtra(EXTRA_IS_SCANNING, true);

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // API 21 and later use BluetoothLeScanner with ScanCallback, and older levels use the
        // adapter's LeScanCallback. Only one of the two callbacks is non-null, and startBLEScan
        // and stopBLEScan repeat the same version check.
        if (Build.VERSION.SDK_INT >= 21) {
            // Setup ScanCallback from API 21
            mLeScanCallback = null;
            mBluetoothLeScanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    // ScanSettings default to CALLBACK_TYPE_ALL_MATCHES and the settings built
                    // here do not change it, so every normal result passes this test.
                    if (callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                        BluetoothDevice device = result.getDevice();
                        ScanRecord scanRecord = result.getScanRecord();
                        int rssi = result.getRssi();
                        onScan(device, rssi, scanRecord.getBytes());
                    }
                }
            };
        } else {
            // Setup LeScanCallback before API 21
            mBluetoothLeScanner = null;
            mScanCallback = null;
            mLeScanCallback = (device, rssi, scanRecord) -> {
                onScan(device, rssi, scanRecord);
            };
        }

        // mApplicationId must be set before broadcastBleStatus, because the broadcast action
        // string is built from it.
        mApplicationId = getPackageName();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            broadcastBleStatus(BLE_STATUS_DISABLED);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra keeps the current mApplicationId, which defaults to the package name.
        // The id is carried on the service's own alarm intents.
        final String applicationId = intent.getStringExtra(EXTRA_APPLICATION_ID);
        if (applicationId != null) {
            mApplicationId = applicationId;
        }
        mIntentScanStart.putExtra(EXTRA_APPLICATION_ID, mApplicationId);
        mIntentScanStop.putExtra(EXTRA_APPLICATION_ID, mApplicationId);
        // EXTRA_SCAN_STATE from an outside caller is applied only when isFromService is false, so
        // alarm intents never switch scanning on or off.
        final boolean scanState = intent.getBooleanExtra(EXTRA_SCAN_STATE, false);
        final boolean isFromService = intent.getBooleanExtra(EXTRA_IS_FROM_SERVICE, false);
        final boolean isScanning = intent.getBooleanExtra(EXTRA_IS_SCANNING, false);

        Log.d(TAG,"scanState=" + scanState + ", isFromService=" + isFromService + ", isScanning=" + isScanning);

        if (!isFromService) {
            setScanRunning(scanState);
        }

        // Each command runs on a new thread. isScanning selects the phase: false (outside intents
        // and the start alarm) opens a window, and true (the stop alarm) closes it.
        new Thread(() -> {
            if (!isScanning) {
                scanBleDevices();
            } else {
                afterScanBleDevices();
            }
        }).start();
        // START_STICKY is 1 and START_REDELIVER_INTENT is 3, so the OR equals
        // START_REDELIVER_INTENT. After a kill the service is restarted with its last intent.
        return START_REDELIVER_INTENT | START_STICKY;
    }

    /**
     * Validate BLE beacon sets.
     *
     * @param bleDevice added beacon device.
     */
    protected void validateBleDeviceSet(BleDevice bleDevice) {
        boolean isBroadcastNeeded = false;

        if (sSetBleDevices == null) {
            sSetBleDevices = new HashSet<>();
        }

        // 1. Add when this is a new device, otherwise refresh the stored one.
        if (bleDevice != null) {
            // Membership uses BleDevice's equals and hashCode. A device already present is swapped
            // for the new instance so the set holds its newest scan, and this refresh alone does
            // not broadcast.
            if (!sSetBleDevices.contains(bleDevice)) {
                sSetBleDevices.add(bleDevice);
                isBroadcastNeeded = true;
            } else {
                sSetBleDevices.remove(bleDevice);
                sSetBleDevices.add(bleDevice);
                isBroadcastNeeded = false;
            }
        }

        // 2. Delete devices expired.
        HashSet<BleDevice> setToDelete = new HashSet<>();
        for (BleDevice device : sSetBleDevices) {
            if (System.currentTimeMillis() - device.getDetectedDate().getTime() > getBeaconLostTimeout()) {
                setToDelete.add(device);
                isBroadcastNeeded = true;
            }
        }
        sSetBleDevices.removeAll(setToDelete);

        // Devices with a null name stay in the set but are left out of the broadcast. The list is
        // ordered by BleDevice's natural ordering.
        if (isBroadcastNeeded) {
            List<BleDevice> listDevices = new ArrayList<>();
            for (BleDevice device : sSetBleDevices) {
                if(device.getDevice().getName() != null) {
                	listDevices.add(device);
                }
            }

            // Sort devices.
            Collections.sort(listDevices);

            // Broadcast detected devices.
            broadcastBleDevices(listDevices.toArray(new BleDevice[0]));
        }
    }

    protected void scanBleDevices() {
            // When the running flag is false no alarm is scheduled, so the cycle ends after any
            // active scan is stopped.
            if (isScanRunning()) {
                // Both alarm PendingIntents use request code 0 and the same component, and
                // PendingIntent matching ignores extras. With FLAG_CANCEL_CURRENT each new alarm
                // therefore replaces the previous one, so only one phase alarm is pending at a
                // time.
                PendingIntent pi = PendingIntent.getService(this, 0, mIntentScanStop, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (Build.VERSION.SDK_INT >= 19) {
                    am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + getScanTime(), pi);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + getScanTime(), pi);
                }

                startBLEScan();

            } else {
                // Stop scan immediately
                stopBLEScan();
            }
        }

    protected void afterScanBleDevices() {
            if (isScanRunning()) {
                stopBLEScan();

                PendingIntent pi = PendingIntent.getService(this, 0, mIntentScanStart, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                long targetTime = System.currentTimeMillis() + getAfterScanTime();
                if (Build.VERSION.SDK_INT >= 19) {
                    am.setExact(AlarmManager.RTC_WAKEUP, targetTime, pi);

                } else {
                    am.set(AlarmManager.RTC_WAKEUP, targetTime, pi);
                }
                // With the default 3000 ms pause the time left is far above the 100 ms threshold,
                // so the service stops and the start alarm recreates it. A pause of 100 ms or less
                // keeps the service alive instead.
                if ((targetTime - System.currentTimeMillis()) > SERVICE_STOP_TIME_THRESHOLD) {
                    stopSelf();
                }

            } else {
                // Stop scan immediately
                stopBLEScan();
            }
        }

    protected void startBLEScan() {
            // With the adapter missing or off this does nothing, but the stop alarm already
            // scheduled still fires and the cycle goes on.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                Log.v(TAG, "start scan");
                if (Build.VERSION.SDK_INT >= 21) {
                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                            .build();
                    // An empty filter list matches every advertisement. Devices are filtered
                    // afterwards only by whether BleDevice.fromScanRecord returns null.
                    List<ScanFilter> filters = new ArrayList<>();
                    setupBluetoothLeScannerIfNeed();
                    mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
                } else {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
            }
        }

    protected void stopBLEScan() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            Log.v(TAG, "stop scan");

            if (Build.VERSION.SDK_INT >= 21) {
                setupBluetoothLeScannerIfNeed();
                mBluetoothLeScanner.stopScan(mScanCallback);
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }

        }
    }

    /**
     * Event from {@link #mScanCallback}.
     *
     * @param device
     * @param rssi the received RSSI value in dBm.
     * @param scanRecord content of the advertisement record offered by the remote device.
     */
    protected void onScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device.getName() != null) {
        	Log.v(TAG, "onScan(\"" + device.getName() + "\")");
		}

        // Create device object.
        BleDevice bleDevice = BleDevice.fromScanRecord(device, scanRecord, rssi);
        // Advertisements that BleDevice.fromScanRecord turns into null never reach the device set.
        if (bleDevice != null) {
            validateBleDeviceSet(bleDevice);
        }
    }

    /**
     * Obtains the <code>BluetoothLeScanner</code> again when it has not been set up.
     */
    private void setupBluetoothLeScannerIfNeed() {
        // The scanner taken in onCreate is null when the adapter was missing or Bluetooth was off
        // at that time, so it is fetched again on first use.
        if (mBluetoothLeScanner == null) {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            Log.w(TAG, "Setup BluetoothLeScanner: " + mBluetoothLeScanner);
        }
    }


    //--------------------------------------------------------------------------

    private void broadcastBleStatus(int status) {
        // The action carries the mApplicationId prefix, so receivers must register for
        // actionString(applicationId, ACTION_BLE_STATUS) rather than the bare constant.
        Intent intent = new Intent(actionString(ACTION_BLE_STATUS));
        intent.putExtra(EXTRA_BLE_STATUS, status);
        sendBroadcast(intent);
    }

    private void broadcastBleDevices(Parcelable[] parcelables) {
        Intent intent = new Intent(actionString(ACTION_DEVICE_DETECTED));
        intent.putExtra(EXTRA_ARRAY_BLEDEVICES, parcelables);
        sendBroadcast(intent);
    }

    private String actionString(String action) {
        return actionString(mApplicationId, action);
    }


    /***********************************************************************************************
     ** To Be Overridden
     ***********************************************************************************************/

    protected void setScanRunning(boolean running) {
        // The flag is static and shared by every instance; subclasses can override both methods to
        // keep the state elsewhere.
        this.sIsScanRunning = running;
    }

    protected boolean isScanRunning() {
    	 return this.sIsScanRunning;
    }


    /**
     * Interval between performing after scan.
     *
     * @return
     */
    protected int getAfterScanTime() {
        // A 3000 ms pause after a 4000 ms scan makes one cycle about 7000 ms.
        return 3000;
    }

    /**
     * Timeout to consider devices as <code>LOST</code>.
     *
     * @return Time in mills seconds.
     */
    protected int getBeaconLostTimeout() {
        // At 6000 ms this is longer than the 3000 ms pause, so a device seen again early in the
        // next window is not dropped.
        return 6000;
    }

    /**
     * Interval between performing scan.
     *
     * @return
     */
    protected int getScanTime() {
        return 4000;
    }

}
