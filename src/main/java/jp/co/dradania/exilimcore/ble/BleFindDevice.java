/*
 * Scans for one BLE device by address and reports the result through a Callback. scanStart sets up
 * the scan callback, arms a 3-second timeout on mHandler, and starts scanning with the Lollipop
 * BluetoothLeScanner or the older adapter API. Each scan result is compared with the target
 * address in onScan. A match or the timeout leads to scanStop, which cancels the timer, stops the
 * scan and calls onResult with the found flag and device. mIsScan allows one scan at a time per
 * instance.
 */
package jp.co.dradania.exilimcore.ble;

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
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

/**
 * BLEﾃﾞﾊﾞｲｽのｽｷｬﾝを行う
 */
public class BleFindDevice {

    static final String TAG = "BleFindDevice";

    // ﾀｰｹﾞｯﾄﾃﾞﾊﾞｲｽ
    private BluetoothDevice mBluetoothDevice;
    private String mTargetDeviceAddress;

    // ｽｷｬﾝﾌﾗｸﾞ
    private boolean mIsScan = false;
    /**
     * new Handler() binds to the looper of the constructing thread, so the object must be built on
     * a thread with a looper; the timeout runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * Reset by scanStart and set only by onScan when the target address is seen; scanStop passes
     * it to onResult.
     */
    private boolean mIsFound = false;
    /**
     * Replaced by each accepted scanStart and invoked by scanStop; a scanStop with no scan running
     * returns before reaching it.
     */
    private Callback mEndCallback;

    // ﾒﾝﾊﾞ初期値ｾｯﾄ
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Only one of these two callbacks is used, chosen by API level in setupScanCallback; each is
     * built lazily and kept across scans.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
    private ScanCallback mScanCallback = null;
    private BluetoothLeScanner mBluetoothLeScanner = null;

    // Context の設定
    Context mContext;

    /*ﾀｲﾑｱｳﾄ時にﾀｲﾑｱｳﾄ処理を行うﾊﾝﾄﾞﾗ*/
    private Runnable mTimeOutHandler = this::scanStop;

    /**
     * ｺﾝｽﾄﾗｸﾀ
     * @param context 呼び出し元のContext
     */
    public BleFindDevice(Context context) {
        // Context の設定
        mContext = context;

        // 各ﾊﾟﾗﾒｰﾀの生成
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a BluetoothManager or adapter, the fields stay null, and scanStart logs and
        // returns without calling the callback.
        if(mBluetoothManager != null){
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
    }

    /**
     * ﾃﾞﾊﾞｲｽｽｷｬﾝｻｰﾋﾞｽを設定
     * <p>3秒でﾀｲﾑｱｳﾄとなる</p>
     */
    public void scanStart(String deviceAddress, Callback callback){
        if(mBluetoothManager == null || mBluetoothAdapter == null){
            Log.i(TAG,"scanStart: mBluetoothManager or mBluetoothAdapter is null.");
            return;
        }

        // A scanStart during a running scan is ignored along with its address and callback, so the
        // earlier caller gets the result.
        if(mIsScan == true){
            Log.i(TAG,"scanStart: scan busy.");
            return;
        }

        // Callback の設定
        setupScanCallback();

        // 接続ﾃﾞﾊﾞｲｽｱﾄﾞﾚｽ保存
        mTargetDeviceAddress = deviceAddress;
        mEndCallback = callback;

        // ﾀｲﾏ設定
        mHandler.postDelayed(mTimeOutHandler, 3000L);
        // The timer and busy flag are set before the isEnabled check, so with Bluetooth off no
        // scan starts, but after 3 s the timeout runs scanStop and reports not found with a null
        // device.
        mIsScan = true;
        mIsFound = false;
        mBluetoothDevice = null;

        // ｽｷｬﾝ開始
        if(mBluetoothAdapter.isEnabled()) {
            Log.i(TAG,"Will scanStart (device:" + deviceAddress + ")");

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)  {
                if (mBluetoothLeScanner != null) {
                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();
                    // An empty filter list reports every advertiser; matching by address happens
                    // in onScan.
                    ArrayList<ScanFilter> filters = new ArrayList<>();
                    mBluetoothLeScanner.startScan(filters, settings, mScanCallback);

                } else {
                    // With no scanner, nothing is found, and the timeout still ends the scan with
                    // a not-found result.
                    Log.w(TAG, "scanStart(): BluetoothLeScanner is null");
                }
            } else {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * ﾃﾞﾊﾞｲｽｽｷｬﾝ停止
     */
    public void scanStop(){
        if(mBluetoothManager == null){
            Log.i(TAG,"scanStop: mBluetoothManager is null.");
            return;
        }

        if(mIsScan == false){
            Log.i(TAG,"scanStop: scan is not busy.");
            return;
        }

        // ﾀｲﾏ解除
        mHandler.removeCallbacks(mTimeOutHandler);
        // The busy flag is cleared and the timer removed before stopping, so a later scanStop from
        // the timer or another match returns early and each scan reports once.
        mIsScan = false;

        // ｽｷｬﾝ停止
        if(mBluetoothAdapter.isEnabled()) {
            Log.i(TAG,"Will scanStop (device:" + mTargetDeviceAddress + ")");

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothLeScanner != null) {
                    mBluetoothLeScanner.stopScan(mScanCallback);
                } else {
                    Log.w(TAG, "scanStop(): BluetoothLeScanner is null");
                }
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }

        // 結果通知
        mEndCallback.onResult(mIsFound, mBluetoothDevice);
    }

    /**
     * ｺｰﾙﾊﾞｯｸ
     */
    public interface Callback {
        public void onResult(boolean isFound, BluetoothDevice device);
    }

    //----------------------------------
    // ｺｰﾙﾊﾞｯｸﾒｿｯﾄﾞ
    //----------------------------------
    /**
     * Callback function
     * @param device     ﾃﾞﾊﾞｲｽ
     * @param rssi       RSSI
     * @param scanRecord ｽｷｬﾝﾚｺｰﾄﾞ
     */
    private void onScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Exact string comparison, so the target address must use the same letter case as
        // BluetoothDevice.getAddress, which reports upper-case hex.
        if (device.getAddress().equals(mTargetDeviceAddress)) {
            Log.i(TAG, "onScan: " + device.getAddress() + " is found.");
            mIsFound = true;
            mBluetoothDevice = device;
            scanStop();
        }
    }

    /**
     * ｺｰﾙﾊﾞｯｸの設定
     */
    private void setupScanCallback() {
        if(mBluetoothAdapter.isEnabled()) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothLeScanner == null) {
                    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                }

                if (mScanCallback == null) {
                    mScanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                            // Only CALLBACK_TYPE_ALL_MATCHES results, which the default scan
                            // settings deliver, are checked; devices that are classic-only are
                            // skipped by the type check.
                            if (callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                                BluetoothDevice device = result.getDevice();
                                ScanRecord record = result.getScanRecord();
                                int rssi = result.getRssi();
                                if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE
                                        || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                                    onScan(device, rssi, record.getBytes());
                                }
                            }
                        }
                    };
                }

            } else {
                if (mLeScanCallback == null) {
                    mLeScanCallback = this::onScan;
                }
            }
        } else {
            // With Bluetooth off, the cached scanner and callbacks are dropped, so the next
            // scanStart with it on rebuilds them from the current adapter.
            mLeScanCallback = null;
            mScanCallback = null;
            mBluetoothLeScanner = null;
        }
    }

}
