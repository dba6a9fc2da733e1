/*
 * Keeps BLE links to saved cameras and, when MT support is on, to MT devices. It binds to
 * BluetoothLeService, starts scans and connections, and turns the service's GATT broadcasts into
 * app-level LocalBroadcastManager intents. Per-device state lives in BleDeviceContext objects
 * keyed by address in mDevices, while saved pairings come from the two SavedPeripheralInfoManager
 * types loaded in onCreate. A camera connection moves through GATT connect, service discovery, a
 * Device Name read, an optional SSID then password read, and a chain of notification enables, with
 * a 24 second timeout task armed at each stage. Connections to saved devices start only after
 * onCreate binds the service, and onTerminate undoes that binding and the receivers.
 */
package jp.co.dradania.exilimcore.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jp.co.dradania.exilimcore.ble.mt.MTDecoder;
import jp.co.dradania.exilimcore.ble.mt.MTGattAttributes;
import jp.co.dradania.exilimcore.ble.mt.WaistAngleData;
import jp.co.dradania.exilimcore.ble.service.BluetoothLeService;
import jp.co.dradania.exilimcore.camera.CameraListManager;
import jp.co.dradania.exilimcore.camera.params.Mirror;
import jp.co.dradania.exilimcore.mt.params.APO;
import jp.co.dradania.exilimcore.mt.params.MTVolume;
import jp.co.dradania.exilimcore.mt.params.RTColor;
import jp.co.dradania.exilimcore.mt.params.RTMode;
import jp.co.dradania.exilimcore.powermanager.WakeLockManager;
import jp.co.dradania.exilimcore.preferences.CamPreferences;
import jp.co.dradania.exilimcore.preferences.MTPreferences;
import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimcore.util.ByteArrayUtil;
import jp.co.dradania.exilimcore.util.DelayedTask;
import jp.co.dradania.exilimcore.util.HandlerUtil;
import jp.co.dradania.exilimcore.util.ThreadUtil;
import jp.co.dradania.exilimcore.util.WiFiSwitchManager;

/**
 * BLEデバイス（カメラ・MT）との接続と通信を管理するクラスです。
 */
public class BluetoothLeClient {

    /**
     * ConnectionState
     */
    public enum ConnectionState {
        /**
         * getConnectionState and getConnectionStateForMT only ever return NOT_PAIRING, DEVICE_OFF
         * or CONNECTED; NONE comes only from the fallback in fromInt.
         */
        NONE(0),
        NOT_PAIRING(1),
        DEVICE_OFF(2),
        CONNECTED(3),
        ;
        ConnectionState(int value) {
            mValue = value;
        }
        /**
         * Linear search over the constants by their stored int; an int that matches none, such as
         * 7, maps to NONE instead of throwing.
         */
        public static ConnectionState fromInt(int value) {
            for (ConnectionState c: values()) {
                if (value == c.mValue) {
                    return c;
                }
            }
            return NONE;
        }
        public int intValue() {
            return mValue;
        }

        private final int mValue;
    }

//============================================================================================================
// ブロードキャスト通知のアクションパラメータ
//============================================================================================================
    static public final String ACTION_SERVICE_CONNECTED = "BluetoothLeClient.SERVICE_CONNECTED";
    /**
     * Sent after the service connection is lost and the GATT receiver has been dropped. Its
     * partner ACTION_SERVICE_CONNECTED is sent both once the service is bound and again when an MT
     * device turns out to expose all four MT services.
     */
    static public final String ACTION_SERVICE_DISCONNECTED = "BluetoothLeClient.SERVICE_DISCONNECTED";
    /** デバイスとGATTコネクションに成功 */
    static public final String ACTION_DEVICE_CONNECTED = "BluetoothLeClient.DEVICE_CONNECTED";
    /** デバイスとGATTコネクションが切断された */
    static public final String ACTION_DEVICE_DISCONNECTED = "BluetoothLeClient.DEVICE_DISCONNECTED";
    /**
     * Sent instead of ACTION_DEVICE_DISCONNECTED only when a GATT disconnect carries status 133,
     * with that status attached under EXTRA_ERROR; any other failing status and a clean disconnect
     * both yield ACTION_DEVICE_DISCONNECTED.
     */
    static public final String ACTION_DISCONNECTED_ERROR = "BluetoothLeClient.DISCONNECTED_ERROR";
    /** SSID・暗号化キーの受信完了 */
    static public final String ACTION_DID_RECEIVE_SSID_AND_PASSWORD = "BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD";
    /** SSID・暗号化キーが受信されなかった */
    static public final String ACTION_DID_RECEIVE_NO_SSID_AND_PASSWORD = "BluetoothLeClient.DID_RECEIVE_NO_SSID_AND_PASSWORD";
    /** Serverによる通信要求（カメラの電源が入った可能性あり） */
    static public final String ACTION_CONNECTION_REQUEST_BY_SERVER = "BluetoothLeClient.CONNECTION_REQUEST_BY_SERVER";
    /** 一時公開アルバム名を受信完了 */
    static public final String ACTION_RECEIVE_ONE_TIME_SHARE_ALBUM_NAME = "BluetoothLeClient.RECEIVE_ONE_TIME_SHARE_ALBUM_NAME";
    /**
     * Carries EXTRA_IMAGE_CAPTURE_TIME, the first eight bytes of the notification read as a
     * big-endian long, together with EXTRA_ADDRESS; receivers must match this exact string value.
     */
    static public final String ACTION_RECEIVE_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME = "BluetoothLeClient.RECEIVE_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIM";
    /** ペアリングをキャンセル */
    static public final String ACTION_CANCEL_CONNECT = "BluetoothLeClient.CANCEL_CONNECT";
    /**
     * Sent with EXTRA_ADDRESS and EXTRA_CHARACTERISTIC_UUID when the service reports a completed
     * write to TIME_INFORMATION; no other characteristic write produces an app-level broadcast
     * from onDidWriteCharacteristic.
     */
    static public final String ACTION_WRITE_TIMEINFORMATION = "BluetoothLeClient.WRITE_TIMEINFORMATION";
    /** 一覧からペリフェラル情報を削除 */
    static public final String ACTION_DELETE_PERIPHERAL_INFO = "BluetoothLeClient.ACTION_DELETE_PERIPHERAL_INFO";
    /** Notification設定の更新を通知 */
    static public final String ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC = "BluetoothLeClient.DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC";
    /**
     * Sent when the service refuses a delayed read or write, or an MT read or write;
     * EXTRA_CHARACTERISTIC_UUID then holds the UUID of the characteristic's service, not of the
     * characteristic itself.
     */
    static public final String ACTION_ERROR = "BluetoothLeClient.ERROR";
    /** BLE接続タイムアウト */
    static public final String ACTION_TIMEOUT = "BluetoothLeClient.TIMEOUT";

    // for MT Golf
    public static final String ACTION_DID_RECEIVE_MT_GOLF_EVENT =
            "BluetoothLeClient.DID_RECEIVE_MT_GOLF_EVENT";
    /**
     * Carries EXTRA_REQUEST_COMMAND_ID as a byte and EXTRA_RESPONSE_VALUE as an int, both decoded
     * by MTDecoder from the same control point notification.
     */
    public static final String ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT =
            "BluetoothLeClient.DID_RECEIVE_MT_GOLF_CONTROL_POINT";
    /**
     * Waist angle values that MTDecoder.checkPointData rejects come out here with only
     * EXTRA_WAIST_ANGLE; the point-data variant below adds EXTRA_WAIST_ANGLE_FLAG as well.
     */
    public static final String ACTION_DID_RECEIVE_WAIST_ANGLE_REALTIME_DATA =
            "BluetoothLeClient.DID_RECEIVE_WAIST_ANGLE_REALTIME_DATA";
    /**
     * Sent for waist angle values that checkPointData accepts, carrying the decoded WaistAngleData
     * and the flag that MTDecoder.getFlag reads from the same bytes.
     */
    public static final String ACTION_DID_RECEIVE_WAIST_ANGLE_POINT_DATA =
            "BluetoothLeClient.DID_RECEIVE_WAIST_ANGLE_POINT_DATA";
    /**
     * Carries the decoded swing bytes plus the flag and the length that MTDecoder reads from the
     * same raw value.
     */
    public static final String ACTION_DID_RECEIVE_SWING_DATA =
            "BluetoothLeClient.DID_RECEIVE_SWING_DATA";
    /**
     * This and the version, auto power off and volume broadcasts below carry the raw
     * characteristic bytes without decoding, so receivers parse them.
     */
    public static final String ACTION_DID_RECEIVE_MT_BATTERY_LEVEL =
            "BluetoothLeClient.DID_RECEIVE_MT_BATTERY_LEVEL";
    public static final String ACTION_DID_RECEIVE_MT_VERSION =
            "BluetoothLeClient.DID_RECEIVE_MT_VERSION";
    public static final String ACTION_DID_RECEIVE_MT_APO =
            "BluetoothLeClient.DID_RECEIVE_MT_APO";
    public static final String ACTION_DID_RECEIVE_MT_VOLUME_LEVEL =
            "BluetoothLeClient.DID_RECEIVE_MT_VOLUME_LEVEL";
    /**
     * EXTRA_MT_STATUS holds the int returned by MTDecoder.decodeMtStatus.
     */
    public static final String ACTION_DID_RECEIVE_MT_STATUS =
            "BluetoothLeClient.DID_RECEIVE_MT_STATUS";
    /**
     * EXTRA_CALIBRATION_STATUS holds the decoded status masked with 0xFF, so it always lies
     * between 0 and 255.
     */
    public static final String ACTION_DID_RECEIVE_CALIBRATION_STATUS =
            "BluetoothLeClient.DID_RECEIVE_CALIBRATION_STATUS";
    public static final int MT_READ_DELAY_MSEC = 500;

//============================================================================================================
// ブロードキャストの拡張データパラメータ
//============================================================================================================
    static public final String EXTRA_ADDRESS = "BluetoothLeClient.ADDRESS";
    /**
     * Key for the SSID string in ACTION_DID_RECEIVE_SSID_AND_PASSWORD and
     * ACTION_CONNECTION_REQUEST_BY_SERVER; EXTRA_PASSWORD is paired with it in both intents.
     */
    static public final String EXTRA_SSID = "BluetoothLeClient.SSID";
    static public final String EXTRA_PASSWORD = "BluetoothLeClient.PASSWORD";
    /**
     * Holds the first two characters of an album name notification, split off in
     * didReceiveOntimeShareAlbumName.
     */
    static public final String EXTRA_REQUEST_ID = "BluetoothLeClient.REQUEST_ID";
    static public final String EXTRA_ALBUM_NAME = "BluetoothLeClient.ALBUM_NAME";
    /**
     * Holds a UUID as a Serializable: the failing service's UUID in ACTION_ERROR, and the
     * TIME_INFORMATION characteristic UUID in ACTION_WRITE_TIMEINFORMATION.
     */
    static public final String EXTRA_CHARACTERISTIC_UUID = "BluetoothLeClient.CHARACTERISTIC_UUID";
    /**
     * Same string as ACTION_ERROR but used as an extra key; it carries the int GATT status in
     * ACTION_DISCONNECTED_ERROR.
     */
    static public final String EXTRA_ERROR = "BluetoothLeClient.ERROR";
    /**
     * Long value decoded big-endian from the capture time notification.
     */
    static public final String EXTRA_IMAGE_CAPTURE_TIME = "BluetoothLeClient.IMAGE_CAPTURE_TIME";

    /**
     * Text attached to ACTION_TIMEOUT by broatcastTimeout; the retrying branch and the give-up
     * branch of BleTimeoutTimerTask send different messages.
     */
    static public final String EXTRA_MESSAGE = "BluetoothLeClient.MESSAGE";

    // for MT
    public static final String EXTRA_REQUEST_COMMAND_ID =
            "BluetoothLeClient.REQUEST_COMMAND_ID";
    /**
     * Paired with EXTRA_REQUEST_COMMAND_ID in ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT.
     */
    public static final String EXTRA_RESPONSE_VALUE =
            "BluetoothLeClient.RESPONSE_VALUE";
    public static final String EXTRA_EVENT_ID =
            "BluetoothLeClient.EVENT_ID";
    public static final String EXTRA_EVENT_STATUS =
            "BluetoothLeClient.EVENT_STATUS";
    public static final String EXTRA_WAIST_ANGLE =
            "BluetoothLeClient.WAIST_ANGLE";
    public static final String EXTRA_WAIST_ANGLE_FLAG =
            "BluetoothLeClient.WAIST_ANGLE_FLAG";
    public static final String EXTRA_SWING_DATA =
            "BluetoothLeClient.SWING_DATA";
    public static final String EXTRA_SWING_DATA_FLAG =
            "BluetoothLeClient.SWING_DATA_FLAG";
    public static final String EXTRA_SWING_DATA_LENGTH =
            "BluetoothLeClient.EXTRA_SWING_DATA_LENGTH";
    /**
     * The battery, version, APO and volume keys hold the raw byte arrays taken straight from the
     * characteristic value.
     */
    public static final String EXTRA_BATTERY_LEVEL =
            "BluetoothLeClient.BATTERY_LEVEL";
    public static final String EXTRA_MT_VERSION =
            "BluetoothLeClient.EXTRA_MT_VERSION";
    public static final String EXTRA_MT_APO =
            "BluetoothLeClient.EXTRA_MT_APO";
    public static final String EXTRA_MT_VOLUME_LEVEL =
            "BluetoothLeClient.EXTRA_MT_VOLUME_LEVEL";
    public static final String EXTRA_MT_STATUS =
            "BluetoothLeClient.MT_STATUS";
    public static final String EXTRA_CALIBRATION_STATUS =
            "BluetoothLeClient.CALIBRATION_STATUS";

    /** 繋ぎ変え対象のアドレス */
    private String mAddressForReplace;

    /** Characteristic操作の遅延時間 */
    static public final int DELAY_MSEC = 200;
    static public final int MT_WRITE_DELAY_MSEC = 200;
    static public final int MT_WRITE_CALIB_DELAY_MSEC = 500;

    /** BLE接続のタイムアウト時間(24秒) */
    private static final long BLE_CONNECTION_TIMEOUT_MSEC = 24 * 1000;

    /**
     * Passed to BluetoothLeService.initialize, used to build the action strings the GATT receiver
     * filters on, and used again in onReceive to strip those actions back to their base names.
     */
    private final String mApplicationId;
    /** 保存されたペリフェラル情報 */
    private SavedPeripheralInfoManager mSavedPeripheralInfoManager;
    // for MT
    private SavedPeripheralInfoManagerForMT mSavedMTPeripheralInfoManager;

    // for Log
    private static final String TAG = BluetoothLeClient.class.getSimpleName();

//============================================================================================================
// BluetoothLE
//============================================================================================================
    private final Context mContext;
    /**
     * Fixed at construction. When false, the MT manager is never created and every MT branch in
     * BluetoothLeReceiver and startConnectToPeripheral is skipped.
     */
    private final boolean mHasFeatureMT;
    /**
     * Set only between onServiceConnected and onServiceDisconnected. getBleConnectionState and
     * disconnectFromBleDevice check it for null; the Timer tasks and the MT helpers use it
     * directly when they run.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Created in onCreate; bindBleConnectionService and unbindBleConnectionService do nothing
     * while it is null.
     */
    private ServiceConnection mServiceConnection;
    /**
     * Set when bindService is requested and set again on connection; unbind clears it, so a second
     * unbind call never reaches unbindService.
     */
    private boolean mDidBindService;
    /**
     * Registered on the Context, not with LocalBroadcastManager, from onServiceConnected, and
     * removed on service disconnect or unbind.
     */
    private BroadcastReceiver mBluetoothLeReceiver;
    private BroadcastReceiver mBleSegmentedWriteReceiver;
    /**
     * Tracks whether mBleSegmentedWriteReceiver is registered, so overlapping album URL uploads
     * register it once and unregister it at most once.
     */
    private boolean mIsSegmentedWriteReceiverRegistered;
    /**
     * Registered in onCreate and unregistered in onTerminate through its own register and
     * unregister methods.
     */
    private BroadcastReceiverWithFilter mSceneAlbumManagerReceiver;

//============================================================================================================
// Characteristic
//============================================================================================================
    /** WiFi接続サービス */
    static final private UUID UUID_SERVICE_WIFI_CONNECTION = UUID.fromString(CameraGattAttributes.SERVICE_WIFI_CONNECTION);
    /** BLEアプリ実行サービス */
    static final private UUID UUID_SERVICE_APP_EXECUTION = UUID.fromString(CameraGattAttributes.SERVICE_APP_EXECUTION);
    /** Generic Access サービス */
    static final private UUID UUID_SERVICE_GENERIC_ACCESS = UUID.fromString(CameraGattAttributes.SERVICE_GENERIC_ACCESS);
    /** 一時公開アルバム */
    static final private UUID UUID_SERVICE_ONE_TIME_SHARE = UUID.fromString(CameraGattAttributes.SERVICE_ONE_TIME_SHARE);
    /** 位置情報記録 */
    static final private UUID UUID_SERVICE_NOTIFY_GET_LOCATION = UUID.fromString(CameraGattAttributes.SERVICE_NOTIFY_GET_LOCATION);
    /** カメラ設定 */
    static final private UUID UUID_SERVICE_CAMERA_SETTING = UUID.fromString(CameraGattAttributes.SERVICE_CAMERA_SETTING);
    /**  "WiFi_SSID" */
    static final private UUID UUID_WIFI_SSID = UUID.fromString(CameraGattAttributes.WIFI_SSID);
    /**  "WiFi_PASSWORD" */
    static final private UUID UUID_WIFI_PASSWORD = UUID.fromString(CameraGattAttributes.WIFI_PASSWORD);
    /** Serverによる通信要求（カメラの電源が入った可能性あり） */
    static final private UUID UUID_CONNECTION_REQUEST_BY_SERVER = UUID.fromString(CameraGattAttributes.CONNECTION_REQUEST_BY_SERVER);
    /** Clientによる通信要求 */
    static final private UUID UUID_CONNECTION_REQUEST_BY_CLIENT = UUID.fromString(CameraGattAttributes.CONNECTION_REQUEST_BY_CLIENT);
    static final private UUID UUID_APP1_EXECUTION_REQUEST = UUID.fromString(CameraGattAttributes.APP1_EXECUTION_REQUEST);
    /**
     * Notifications for this characteristic are turned on once CONNECTION_REQUEST_BY_SERVER
     * confirms; incoming values are routed to didReceiveApp1Execution.
     */
    static final private UUID UUID_APP1_EXECUTION = UUID.fromString(CameraGattAttributes.APP1_EXECUTION);
    static final private UUID UUID_APP2_EXECUTION_REQUEST = UUID.fromString(CameraGattAttributes.APP2_EXECUTION_REQUEST);
    static final private UUID UUID_APP2_EXECUTION = UUID.fromString(CameraGattAttributes.APP2_EXECUTION);
    /** 一時公開アルバム名 */
    static final private UUID UUID_ONE_TIME_SHARE_ALBUM_NAME = UUID.fromString(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_NAME);
    /** 一時公開アルバムURL */
    static final private UUID UUID_ONE_TIME_SHARE_ALBUM_URL = UUID.fromString(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_URL);
    /** 一時公開アルバムURLのサイズ */
    static final private UUID UUID_ONE_TIME_SHARE_ALBUM_URL_SIZE = UUID.fromString(CameraGattAttributes.ONE_TIME_SHARE_ALBUM_URL_SIZE);
    /** 取得するイメージのキャプチャー時間をノーティファイする */
    static final private UUID UUID_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME = UUID.fromString(CameraGattAttributes.NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME);
    /** カメラの時点情報の設定 */
    static final private UUID UUID_TIME_INFORMATION = UUID.fromString(CameraGattAttributes.TIME_INFORMATION);
    /**  "Generic Access・Device Name"の固定UUID */
    static final private UUID UUID_DEVICE_NAME = UUID.fromString(CameraGattAttributes.GENERIC_ACCESS_DEVICE_NAME);

    //========================================================================================
    // for MT
    //========================================================================================
    /** MT Golf サービス */
    static final private UUID UUID_SERVICE_MT_GOLF = UUID.fromString(MTGattAttributes.SERVICE_MT_GOLF);
    /** MT Info サービス */
    static final private UUID UUID_SERVICE_MT_INFO = UUID.fromString(MTGattAttributes.SERVICE_MT_INFO);
    /** MT WLAN Control サービス */
    static final private UUID UUID_SERVICE_MT_WLAN_CONTROL = UUID.fromString(MTGattAttributes.SERVICE_MT_WLAN_CONTROL);
    /** MT Device Information サービス */
    static final private UUID UUID_SERVICE_MT_DEVICE_INFORMATION = UUID.fromString(MTGattAttributes.SERVICE_MT_DEVICE_INFORMATION);

    /** Waist Angle */
    static final private UUID UUID_WAIST_ANGLE = UUID.fromString(MTGattAttributes.WAIST_ANGLE);
    /** Swing Data */
    static final private UUID UUID_SWING_DATA = UUID.fromString(MTGattAttributes.SWING_DATA);
    /** Event */
    static final private UUID UUID_MT_GOLF_EVENT = UUID.fromString(MTGattAttributes.MT_GOLF_EVENT);
    /** MT Golf Control Point */
    static final private UUID UUID_MT_GOLF_CONTROL_POINT = UUID.fromString(MTGattAttributes.MT_GOLF_CONTROL_POINT);
    /** MT Golf Configuration */
    static final private UUID UUID_MT_GOLF_CONFIGURATION = UUID.fromString(MTGattAttributes.MT_GOLF_CONFIGURATION);
    /** Calibration Status */
    static final private UUID UUID_CALIBRATION_STATUS = UUID.fromString(MTGattAttributes.CALIBRATION_STATUS);
    /** Volume Level */
    static final private UUID UUID_VOLUME_LEVEL = UUID.fromString(MTGattAttributes.VOLUME_LEVEL);
    /** Auto Power Off Time */
    static final private UUID UUID_AUTO_POWER_OFF_TIME = UUID.fromString(MTGattAttributes.AUTO_POWER_OFF_TIME);
    /** MT Time */
    static final private UUID UUID_MT_TIME = UUID.fromString(MTGattAttributes.MT_TIME);
    /** MT Status */
    static final private UUID UUID_MT_STATUS = UUID.fromString(MTGattAttributes.MT_STATUS);
    /** MT Battery Level */
    static final private UUID UUID_MT_BATTERY_LEVEL = UUID.fromString(MTGattAttributes.MT_BATTERY_LEVEL);
    /** WLAN SSID */
    static final private UUID UUID_WLAN_SSID = UUID.fromString(MTGattAttributes.WLAN_SSID);
    /** WLAN Password */
    static final private UUID UUID_WLAN_PASSWORD = UUID.fromString(MTGattAttributes.WLAN_PASSWORD);
    /** Firmware Revision String */
    static final private UUID UUID_MT_FIRMWARE_REVISION = UUID.fromString(MTGattAttributes.MT_FIRMWARE_REVISION);
    /**
     * One BleDeviceContext per BLE address, shared by cameras and MT devices; addNewDeviceContext
     * replaces any existing entry with a fresh context.
     */
    private HashMap<String, BleDeviceContext> mDevices = new HashMap<>();

    /**
     * コンストラクタ
     * @param context
     * @param applicationId
     * @param hasFeatureMT
     */
    public BluetoothLeClient(@NonNull Context context, @NonNull String applicationId, boolean hasFeatureMT) {
        // The MT manager is built only when hasFeatureMT is true; methods that null-check
        // mSavedMTPeripheralInfoManager depend on this.
        mHasFeatureMT = hasFeatureMT;
        mApplicationId = applicationId;
        mContext = context;
        mSavedPeripheralInfoManager = new SavedPeripheralInfoManager();
        if (hasFeatureMT) {
            mSavedMTPeripheralInfoManager = new SavedPeripheralInfoManagerForMT();
        }
        // The receivers are only created here; they are registered later, in onServiceConnected,
        // onCreate and the album URL upload.
        mBluetoothLeReceiver = new BluetoothLeReceiver();
        mBleSegmentedWriteReceiver = new BleSegmentedWriteReceiver();
        mSceneAlbumManagerReceiver = new SceneAlbumManagerReceiver();
    }

    /**
     * inSSIDとCurrentSSIDの状態チェック
     *
     * @param  inSSID
     * @return true:inSSIDがカレントSSIDと一致、またはinSSIDがnull、または接続済みカメラが存在しない
     *         false:既にConnectedCameraが存在しているのでスキャンが不要
     */
    static public boolean shouldScanWithSSID(String inSSID) {
        Log.v(TAG, "shouldScanWithSSID(" + inSSID + ")");
        // Example: with saved SSID "A", current Wi-Fi "B" and a connected camera in
        // CameraListManager, the result is false and startConnectToPeripheral retries after two
        // seconds instead of scanning. With current Wi-Fi "A" the result is true whether or not a
        // camera is connected, and a null SSID is also true.
        if (inSSID != null) {
            Log.v(TAG, "shouldScanWithSSID: Current SSID = " + WiFiSwitchManager.instance().getWifiSSID());
            if (inSSID.equals(WiFiSwitchManager.instance().getWifiSSID())) {
                Log.v(TAG, "shouldScanWithSSID: will return true");
                return true;
            }
            Log.v(TAG, "shouldScanWithSSID: !CameraListManager.instance().existsConnectedCamera()=" + !CameraListManager.instance().existsConnectedCamera());
            return !CameraListManager.instance().existsConnectedCamera();
        }
        Log.v(TAG, "shouldScanWithSSID: will return true (inSSID is null)");
        return true;
    }

    /**
     * ペリフェラルから以前接続に使ったSSIDを削除
     */
    static public void deletePeripheralAP() {
        // Only the first saved peripheral's SSID is removed, whatever address the caller is
        // unlinking. An empty list, a null or empty SSID, or a missing WiFiSwitchManager leaves
        // the Wi-Fi settings unchanged, and the log line appears only when deleteAp reports
        // success.
        List<PeripheralInfo> peripherals = SavedPeripheralInfoManager.getBleDeviceInfos();
        if (peripherals.size() > 0) {
            // 先頭要素のSSIDを削除
            String ssid = peripherals.get(0).getSSID();
            if ((ssid != null) && (!ssid.isEmpty())) {
                if ((WiFiSwitchManager.instance() != null) && WiFiSwitchManager.instance().deleteAp(ssid)) {
                    Log.i(TAG, "deletePeripheralAP: " + ssid);
                }
            }
        }
    }

    /**
     * 保存されたPeripheralDevice一覧を取得する
     */
    public List<String> getAddressList() {
        return mSavedPeripheralInfoManager.getAddressList();
    }

    /**
     * 保存されたPeripheralDeviceの表示名一覧を取得する
     */
    public List<String> getDisplayNameList() {
        return mSavedPeripheralInfoManager.getDisplayNameList();
    }

    /**
     * 保存された接続先の暗号化キーを取得する
     * @return 暗号化キー
     */
    public String getDisplayPasswordFirst() {
        return mSavedPeripheralInfoManager.getDisplayPasswordFirst();
    }

    /**
     * 指定されたSSIDが保存リスト内に存在しているか
     * @param inSSID 検索するSSID
     * @return 該当データ
     */
    public boolean isExistsWithSSID(String inSSID) {
        return mSavedPeripheralInfoManager.isExistsWithSSID(inSSID);
    }

    /**
     * Contextを取得
     * @return Context
     */
    private Context getContext() {
        return mContext;
    }

    /**
     * onCreate
     */
    public void onCreate() {
        // Saved lists must be loaded before the service connects, because onServiceConnected walks
        // getAddressList and getMTAddressList to start the connections.
        mSavedPeripheralInfoManager.load();
        // for MT
        if (mHasFeatureMT) {
            mSavedMTPeripheralInfoManager.load();
        }

        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                Log.d(TAG, "onServiceConnected");
                // The binder is cast to BluetoothLeService.LocalBinder to reach the service object
                // directly in this process.
                BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder)service;
                mBluetoothLeService = binder.getService();

                mBluetoothLeService.initialize(mApplicationId);

                // BLEIntentReceiver登録
                registerReceiverForBleConnectionService();
                // The receiver is registered before any connection starts, so the first GATT
                // broadcasts caused by the loops below are not missed.
                broadcastAction(ACTION_SERVICE_CONNECTED);

                // 保存済みデバイスへの接続開始
                for (String address: getAddressList()) {
                    // Each saved address gets a fresh context, replacing any earlier one, before
                    // its connection starts; startConnectToPeripheral returns early for an address
                    // without a context.
                    addNewDeviceContext(address);
                    startConnectToPeripheral(address);
                }
                // for MT
                if (mHasFeatureMT) {
                    // MT addresses follow the camera ones. startConnectToPeripheral checks both
                    // saved lists for every address, so each call can start the camera path, the
                    // MT path or both.
                    for (String address: getMTAddressList()) {
                        addNewDeviceContext(address);
                        startConnectToPeripheral(address);
                    }
                }
                // Also set when the bind request is made in bindBleConnectionService().
                mDidBindService = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.d(TAG, "onServiceDisconnected");
                // With the field null, getBleConnectionState returns -1 and
                // disconnectFromBleDevice does nothing; a later unbind skips unregistering because
                // the receiver is already removed here.
                mBluetoothLeService = null;
                // BLEIntentReceiver解除
                unregisterReceiverForBleConnectionService();
                broadcastAction(ACTION_SERVICE_DISCONNECTED);
            }
        };

        // Binding is asynchronous, so the connection work runs only when the system delivers
        // onServiceConnected.
        bindBleConnectionService();
        mSceneAlbumManagerReceiver.register(getContext());
    }

    public void onTerminate() {
        // Unbinding comes first and removes the GATT receiver while the service is still set;
        // unregisterSegmentedWriteReceiver acts only if an upload left that receiver registered.
        unbindBleConnectionService();
        mSceneAlbumManagerReceiver.unregister(getContext());
        unregisterSegmentedWriteReceiver();
    }

    private void bindBleConnectionService() {
        // Does nothing before onCreate, because mServiceConnection is created there.
        if (mServiceConnection != null) {
            Intent gattServiceIntent = new Intent(getContext(), BluetoothLeService.class);
            // BIND_AUTO_CREATE starts the service if it is not already running; mDidBindService is
            // set right after the request, and onServiceConnected sets it again.
            getContext().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            mDidBindService = true;
            Log.w(TAG, "Did bindService: mDidBindService =" + mDidBindService);
        }
    }

    private void unbindBleConnectionService() {
        if (mServiceConnection != null) {
            Log.w(TAG, "Will unbindService: mDidBindService =" + mDidBindService);
            // The flag guard keeps a repeated onTerminate from calling unbindService a second
            // time, which Android rejects with IllegalArgumentException for a connection that is
            // not bound.
            if (mDidBindService) {
                mDidBindService = false;
                // The GATT receiver exists only while the service object is set, and
                // Context.unregisterReceiver throws for a receiver that is not registered, so it
                // is removed only in that state.
                if (mBluetoothLeService != null) {
                    unregisterReceiverForBleConnectionService();
                }
                getContext().unbindService(mServiceConnection);
            }
        }
    }

    /**
     * BluetoothIntentBroadcast受信設定
     */
    private void registerReceiverForBleConnectionService() {
        // Each action gets the application id prefix through BluetoothLeService.actionString;
        // BluetoothLeReceiver strips it again with actionByDeletingApplicationId before switching
        // on these base names.
        final IntentFilter bleIntentFilter = new IntentFilter(BluetoothLeService.actionString(mApplicationId, "BluetoothLeService.GATT_CONNECTED"));
        bleIntentFilter.addAction(BluetoothLeService.actionString(mApplicationId, "BluetoothLeService.GATT_DISCONNECTED"));
        bleIntentFilter.addAction(BluetoothLeService.actionString(mApplicationId, "BluetoothLeService.GATT_SERVICES_DISCOVERED"));
        bleIntentFilter.addAction(BluetoothLeService.actionString(mApplicationId, "BluetoothLeService.DATA_AVAILABLE"));
        bleIntentFilter.addAction(BluetoothLeService.actionString(mApplicationId, "BluetoothLeService.DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC"));
        bleIntentFilter.addAction(BluetoothLeService.actionString(mApplicationId, "BluetoothLeService.DID_WRITE_CHARACTERISTIC"));
        // Registered on the Context so it receives the service's Context broadcasts; the results
        // go out again through LocalBroadcastManager.
        getContext().registerReceiver(mBluetoothLeReceiver, bleIntentFilter);
    }

    private void unregisterReceiverForBleConnectionService() {
        // Throws if the receiver is not registered, so callers reach this only while it is.
        getContext().unregisterReceiver(mBluetoothLeReceiver);
    }

    /**
     * 接続状態を取得
     * @param inBleAddress
     * @return
     */
    public ConnectionState getConnectionState(@NonNull String inBleAddress) {
        // Pairing is checked against the whole saved camera list, not this address, so once any
        // camera is saved an unknown address reports DEVICE_OFF. With the service unbound,
        // getBleConnectionState returns -1, which also maps to DEVICE_OFF.
        if (hasPairingCamera()) {
            int bleConnectionState = getBleConnectionState(inBleAddress);
            if (bleConnectionState == BluetoothProfile.STATE_CONNECTED) {
                return ConnectionState.CONNECTED;
            }
            return ConnectionState.DEVICE_OFF;
        } else {
            return ConnectionState.NOT_PAIRING;
        }
    }

    /**
     * ペアリング済みであるか
     * @return
     */
    public boolean hasPairingCamera() {
        return mSavedPeripheralInfoManager.hasPairingCamera();
    }

    /**
     * パスワードの更新
     * @param inAddress
     * @param inPass
     */
    public void updatePeripheralPassword(@NonNull String inAddress, String inPass) {
        Log.i(TAG, "updatePassword(" + inAddress + ", \"****\")");
        // Updates both the live context and the saved list; an address without a context is
        // ignored and its saved password is left as it was.
        BleDeviceContext theResult = findWithAddress(inAddress);
        if (theResult != null) {
            theResult.setPassword(inPass);
            mSavedPeripheralInfoManager.updatePassword(inAddress, inPass);
        }
    }

    /**
     * 指定されたアドレスと接続停止
     * @param inAddress
     * @param inRemoveDeviceInfo
     */
    public void stopConnectToPeripheral(String inAddress, boolean inRemoveDeviceInfo) {
        Log.v(TAG, "stopConnectToPeripheral(" + inAddress + ", " + inRemoveDeviceInfo + ")");
        BleDeviceContext context = findWithAddress(inAddress);
        if (context != null) {
            // 接続プロセスの中断
            if (context.isTryConnectBle()) {
                // Clearing the flag first makes a pending scan-timeout callback in
                // startConnectToPeripheral skip its retry. cancelStart is called on BleFindWakeup,
                // the object that schedules the 7 second rescan.
                context.setIsTryConnectBle(false);
                context.getBleFindWakeup().cancelStart();
                if (context.getBleFindDevice() != null) {
                    context.getBleFindDevice().scanStop();
                }
                disconnectFromBleDevice(inAddress);
            }
            // ペアリング情報を削除
            if (inRemoveDeviceInfo) {
                // deletePeripheralAP removes the Wi-Fi entry of the first saved peripheral, read
                // before this address is taken off the list.
                deletePeripheralAP();
                mSavedPeripheralInfoManager.removeWithAddress(inAddress);
            }

            // Sent whenever a context exists for the address, even when nothing was removed.
            broadcastAction(ACTION_DELETE_PERIPHERAL_INFO);
        }
    }

    /**
     * 指定されたアドレスと接続
     * @param inBleDevice
     * @param inAddressForReplace
     * @param inForce
     */
    public void connectToBleDevice(@NonNull BleDevice inBleDevice, String inAddressForReplace, boolean inForce) {
        Log.v(TAG, "connectToBleDevice(" + inBleDevice + ", replace:" + inAddressForReplace + ", pairing:" +inForce + ")");
        // Stored for the pairing that follows: didReceivePassword for a camera, or
        // onMTServicesDiscovered for an MT device, removes this old address from the saved list
        // and clears the field.
        mAddressForReplace = inAddressForReplace;

        // inForce becomes the pairing flag, which decides in didReceiveDeviceName whether the SSID
        // and password are read.
        connectToBleDevice(inBleDevice.getDeviceAddress(), inBleDevice.getDevice().getName(), inForce);
    }

    /**
     * 指定されたデバイスとの接続解除
     * @param inAddress
     */
    public void disconnectFromBleDevice(@NonNull String inAddress) {
        // Does nothing while the service is unbound. Otherwise the disconnect and close are posted
        // through HandlerUtil.postOnMainLooper rather than run inline.
        if (mBluetoothLeService != null) {
            final String theIpAddr = inAddress;
            HandlerUtil.postOnMainLooper(new Runnable() {
                @Override
                public void run() {
                    mBluetoothLeService.disconnectAndClose(theIpAddr);
                }
            });
        }
    }

    /**
     * 指定されたアドレスのデバイスへ通信要求を書き込む
     * @param inAddress
     * @param inDelayTimeMsec
     */
    public void wakeupBleDevice(String inAddress, int inDelayTimeMsec) {
        Log.d(TAG, "wakeupBleDevice(" + inAddress + ", " + inDelayTimeMsec + ")");
        BleDeviceContext bleDevice = findWithAddress(inAddress);
        if (bleDevice != null) {
            if (bleDevice.getWiFiConnectionService() != null) {
                // A zero delay is the only case that sets the try-connect flag; a delayed request
                // leaves the flag as it was.
                if (inDelayTimeMsec == 0) {
                    // BLE接続試行中フラグを立てる
                    bleDevice.setIsTryConnectBle(true);
                }
                // The client connection request is the single byte 1, written without response to
                // the Wi-Fi connection service.
                byte[] theValue = {1};
                BluetoothGattCharacteristic theConnectionRequest = bleDevice.getWiFiConnectionService().getCharacteristic(UUID_CONNECTION_REQUEST_BY_CLIENT);
                writeCharacteristicDelayed(inAddress, theConnectionRequest, theValue, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, inDelayTimeMsec);
            } else {
                Log.w(TAG, "WiFiConnectionService is null");
            }
        }
    }

    public void writeTimeInformation(String inAddress, Date inDate, int inDelayTimeMsec) {
        Log.d(TAG, "writeTimeInformation(" + inAddress + ", " + inDate + ")");
        BleDeviceContext bleDevice = findWithAddress(inAddress);
        if (bleDevice != null) {
            if (bleDevice.getCameraSettingService() != null) {
                // Calendar.MONTH counts from 0, hence the +1.
                Calendar theCalendar = Calendar.getInstance();
                theCalendar.setTime(inDate);
                int theYear = theCalendar.get(Calendar.YEAR);
                int theMonth = theCalendar.get(Calendar.MONTH) + 1;
                int theDay = theCalendar.get(Calendar.DAY_OF_MONTH);
                int theHour = theCalendar.get(Calendar.HOUR_OF_DAY);
                int theMin = theCalendar.get(Calendar.MINUTE);
                int theSec = theCalendar.get(Calendar.SECOND);
                // getRawOffset is in milliseconds and excludes daylight saving; dividing by 1000
                // and then 60 gives minutes, so 32400000 ms becomes 540.
                int theUtcOffset = (TimeZone.getDefault().getRawOffset()) /1000 /60;
                // Nine bytes, with each multi-byte value low byte first: year, month, day, hour,
                // minute, second, then the offset. An offset of 540 (0x021C) becomes 0x1C, 0x02;
                // an offset of -300 becomes 0xD4, 0xFE through two's complement.
                byte[] theValue = {(byte)(theYear & 0xff), (byte)((theYear >>> 8) & 0xff), (byte)(theMonth & 0xff),
                        (byte)(theDay & 0xff), (byte)(theHour & 0xff), (byte)(theMin & 0xff),
                        (byte)(theSec & 0xff), (byte)(theUtcOffset & 0xff), (byte)((theUtcOffset >>> 8) & 0xff)};
                BluetoothGattCharacteristic theTimeInformatin = bleDevice.getCameraSettingService().getCharacteristic(UUID_TIME_INFORMATION);
                // Written without response after the delay; if the service reports the write,
                // onDidWriteCharacteristic turns it into ACTION_WRITE_TIMEINFORMATION.
                writeCharacteristicDelayed(inAddress, theTimeInformatin, theValue, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, inDelayTimeMsec);
            } else {
                Log.w(TAG, "CameraSettingService is null");
            }
        }
    }

    /**
     * 一時公開アルバムURLの書き込み開始
     * @param inAddress
     * @param inRequestID
     * @param inURL
     * @param inDelayTimeMsec
     */
    private void onWriteSceneAlbumWebUri(@NonNull String inAddress, String inRequestID, @NonNull String inURL, int inDelayTimeMsec) {
        Log.d(TAG, "writeSceneAlbumWebUri(" + inAddress + ", " + inRequestID + ", " + inURL + " (" + inURL.length() + "byte), " + inDelayTimeMsec + ")");
        BleDeviceContext bleDevice = findWithAddress(inAddress);
        if (bleDevice == null) {
            return;
        }
        // Starts the upload chain. The URL size is written first; each DID_WRITE_CHARACTERISTIC
        // for the size or for a URL segment makes BleSegmentedWriteReceiver write the next
        // segment, until getNextSegment returns null.
        if (bleDevice.getOneTimeShareService() != null) {
            final IntentFilter gatIntentFilter = new IntentFilter(BluetoothLeService.actionString(mApplicationId, "BluetoothLeService.DID_WRITE_CHARACTERISTIC"));
            // The segment receiver is registered once on the Context; overlapping uploads share
            // it, and the flag blocks a second registration.
            if (!mIsSegmentedWriteReceiverRegistered) {
                getContext().registerReceiver(mBleSegmentedWriteReceiver, gatIntentFilter);
                mIsSegmentedWriteReceiverRegistered = true;
            }

            // The stored payload is the request id followed by the URL, while the size byte below
            // counts the URL alone. For example, id "07" and a 40-character URL send a size of 40
            // and hand a 42-character string to initAlbumURL.
            bleDevice.initAlbumURL(inRequestID + inURL);
            // Requests an MTU of 64 for this address before the size write is scheduled.
            mBluetoothLeService.requestMtu(inAddress, 64);
            // The size is the URL's char count cast to a byte, so only its low 8 bits survive: 200
            // is sent as 0xC8, and 300 as 0x2C (44).
            byte theURLSize = (byte) inURL.length();
            byte[] theValue = {theURLSize};
            BluetoothGattCharacteristic theCharacteristic = bleDevice.getOneTimeShareService().getCharacteristic(UUID_ONE_TIME_SHARE_ALBUM_URL_SIZE);
            // Written with response so the service reports completion and
            // BleSegmentedWriteReceiver can continue the chain.
            writeCharacteristicDelayed(inAddress, theCharacteristic, theValue, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, inDelayTimeMsec);
        }
    }

    private void startConnectToPeripheral(@NonNull final String inAddress) {
        Log.v(TAG, "startConnectToPeripheral(" + inAddress + ")");
        final BleDeviceContext theBleDeviceContext = findWithAddress(inAddress);
        if (theBleDeviceContext == null) {
            return;
        }
        // An attempt already in progress makes the call a no-op. The flag is set before the
        // connected and saved-info checks and stays set until a later step clears it, such as the
        // deferred retry, a stop, a disconnect or a timeout.
        if (theBleDeviceContext.isTryConnectBle()) {
            return;
        }
        theBleDeviceContext.setIsTryConnectBle(true);
        // 既に接続済の場合は無視
        if (getBleConnectionState(inAddress) != BluetoothProfile.STATE_CONNECTED) {
            // Only addresses in the saved camera list take this branch; MT-only addresses fall
            // through to the MT block below.
            PeripheralInfo theInfo = mSavedPeripheralInfoManager.findWithAddress(inAddress);
            if (theInfo != null) { // 登録されてない場合は無視
                if (theBleDeviceContext.getBleFindDevice() != null) {
                    // When shouldScanWithSSID is false the scan is postponed, and the call is
                    // repeated every two seconds until the check passes.
                    if (shouldScanWithSSID(theBleDeviceContext.getSSID())) {
                        theBleDeviceContext.getBleFindDevice().scanStart(theInfo.getDeviceAddress(), new BleFindDevice.Callback(){
                            @Override
                            public void onResult(boolean inFind, BluetoothDevice inDevice) {
                                if (inFind) {
                                    String name = inDevice.getName();
                                    // A found device must still pass PeripheralInfo.isPaired on
                                    // its advertised name; a failing name unlinks the address,
                                    // including its saved entry, and sends ACTION_CANCEL_CONNECT.
                                    if (PeripheralInfo.isPaired(name)) {
                                        // 50ms遅延
                                        ThreadUtil.sleep(50);
                                        Log.d(TAG, "startConnectToPeripheral: scan find and connect to \"" + name + "\".");
                                        connectToBleDevice(theInfo.getDeviceAddress(), theInfo.getName(), false);
                                    } else { // 不正なカメラ
                                        Log.w(TAG, "startConnectToPeripheral: Will disconnect. scan getName(\"" + name + "\") is invalid.");
                                        stopConnectToPeripheral(inAddress, true);
                                        broadcastAction(ACTION_CANCEL_CONNECT);
                                    }
                                } else { // scan timeout
                                    // Retries only while the attempt is still live, since
                                    // stopConnectToPeripheral clears the flag. Each retry waits 7
                                    // seconds and raises the scan retry count: after timeouts one
                                    // and two the scan restarts, and after the third (count 3 > 2)
                                    // the device is connected by address without a scan.
                                    // connectToBleDevice resets the count to 0.
                                    if (theBleDeviceContext.isTryConnectBle()) {
                                        Log.d(TAG, "startConnectToPeripheral: scan timeout and retry.");
                                        theBleDeviceContext.getBleFindWakeup().start(new Runnable() {
                                            @Override
                                            public void run() {
                                                theBleDeviceContext.setScanRetryCount(theBleDeviceContext.getScanRetryCount()+1);
                                                if ( theBleDeviceContext.getScanRetryCount() > 2 ) {
                                                    Log.w(TAG, "Force connect to ble device..");
                                                    // スキャンせずに接続を試行
                                                    connectToBleDevice(theInfo.getDeviceAddress(), theInfo.getName(), false);
                                                } else {
                                                    // The flag must be cleared first, or the recursive
                                                    // call would stop at its in-progress guard.
                                                    theBleDeviceContext.setIsTryConnectBle(false);
                                                    startConnectToPeripheral(inAddress);
                                                }
                                            }
                                        }, 7000); // 7秒
                                    } else {
                                        Log.d(TAG, "startConnectToPeripheral: scan timeout.");
                                    }
                                }
                            }
                        });
                    } else {
                        Log.d(TAG, "startConnectToPeripheral: scan was deferred");
                        // 2sec後にトライ
                        Timer theTask = new Timer();
                        // A new java.util.Timer runs the retry on its own thread after 2 seconds;
                        // the flag is cleared there for the same reason as in the scan retry.
                        theTask.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                theBleDeviceContext.setIsTryConnectBle(false);
                                startConnectToPeripheral(inAddress);
                            }
                        }, 2000);
                    }
                }
            }
        } else {
            Log.i(TAG, "startConnectToPeripheral already connected.");
        }

        // for MT
        if (mHasFeatureMT) {
            // The MT path runs for the same address after the camera path, sharing its context,
            // BleFindDevice and try flag, so an address saved in both lists gets scanStart called
            // twice on one finder. This path has no SSID check and no deferred retry.
            if (getConnectionStateForMT(inAddress) != ConnectionState.CONNECTED) {
                PeripheralInfoForMT theMTInfo = null;
                if (mSavedMTPeripheralInfoManager != null)
                    theMTInfo = mSavedMTPeripheralInfoManager.findWithAddress(inAddress);
                if (theMTInfo != null && theBleDeviceContext.getBleFindDevice() != null) {
                    final PeripheralInfoForMT theMTPeripheralInfo = theMTInfo;
                    theBleDeviceContext.getBleFindDevice().scanStart(theMTInfo.getDeviceAddress(), new BleFindDevice.Callback(){
                        @Override
                        public void onResult(boolean inFind, BluetoothDevice inDevice) {
                            if (inFind) {
                                String name = inDevice.getName();
                                // MT names are checked with the same PeripheralInfo.isPaired rule
                                // as cameras; a failing name removes only the saved MT entry.
                                if (PeripheralInfo.isPaired(name)) {
                                    // 50ms遅延
                                    ThreadUtil.sleep(50);
                                    Log.d(TAG, "startConnectToPeripheral for MT: scan find and connect to \"" + name + "\".");
                                    connectToBleDevice(theMTPeripheralInfo.getDeviceAddress(), theMTPeripheralInfo.getName(), false);
                                } else { // 不正なMT
                                    Log.w(TAG, "startConnectToPeripheral for MT: Will disconnect. scan getName(\"" + name + "\") is invalid.");
                                    stopConnectToPeripheralForMT(inAddress, true);
                                    broadcastAction(ACTION_CANCEL_CONNECT);
                                }
                            } else { // scan timeout
                                if (theBleDeviceContext.isTryConnectBle()) {
                                    Log.d(TAG, "startConnectToPeripheral for MT: scan timeout and retry.");
                                    theBleDeviceContext.getBleFindWakeup().start(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Same three-timeout rule as the camera path: counts 1
                                            // and 2 rescan and count 3 connects directly. The
                                            // rescan goes through startConnectToPeripheral, so it
                                            // repeats the camera branch for this address as well.
                                            theBleDeviceContext.setScanRetryCount(theBleDeviceContext.getScanRetryCount() + 1);
                                            if ( theBleDeviceContext.getScanRetryCount() > 2 ) {
                                                Log.w(TAG, "Force connect to ble device..");
                                                // スキャンせずに接続を試行
                                                connectToBleDevice(theMTPeripheralInfo.getDeviceAddress(), theMTPeripheralInfo.getName(), false);
                                            } else {
                                                theBleDeviceContext.setIsTryConnectBle(false);
                                                startConnectToPeripheral(inAddress);
                                            }
                                        }
                                    }, 7000); // 7秒
                                } else {
                                    Log.d(TAG, "startConnectToPeripheral for MT: scan timeout.");
                                }
                            }
                        }
                    });
                }
            } else {
                Log.i(TAG, "startConnectToPeripheral for MT already connected.");
            }
        }
    }

    /**
     * BLE接続
     * @param inAddress
     * @param inDeviceName
     * @param inPairing
     */
    private void connectToBleDevice(@NonNull final String inAddress, final String inDeviceName, boolean inPairing) {
        Log.i(TAG, "connectToBleDevice(" + inAddress + ", " + inDeviceName + ", pairing:" + inPairing + ")");
        // A device not yet in mDevices, such as one picked during pairing, gets a fresh context
        // here; a known device keeps its existing context.
        if (findWithAddress(inAddress) == null) {
            // 新規で接続するケース
            addNewDeviceContext(inAddress);
        }
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if (bleDeviceContext != null) {
            // Resetting the count gives the next failed scan cycle three tries again.
            bleDeviceContext.setScanRetryCount(0);
            // prepareConnect receives the address, name and pairing flag before any GATT traffic
            // for this device.
            bleDeviceContext.prepareConnect(inAddress, inDeviceName, inPairing);

            // With no bound service, neither the timeout nor the connect starts, and the context
            // is left prepared but idle.
            if (mBluetoothLeService != null) {
                // The 24 second timeout is armed before the connect is posted; onConnected and
                // onServicesDiscovered arm it again at each later stage.
                wakeupBleConnectionTimer(inAddress, "connectToBleDevice"); // 接続待機時にタイマー起動

                final String theIpAddr = inAddress;
                HandlerUtil.postOnMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothLeService.connect(theIpAddr);
                    }
                });
            }
        } else {
            Log.w(TAG, "connectToBleDevice: DeviceContext not found.");
        }
    }

    /**
     * BLEの接続状況を取得
     * @param inAddress
     * @return
     */
    private int getBleConnectionState(@NonNull String inAddress) {
        // -1 never equals BluetoothProfile.STATE_CONNECTED, so callers treat an unbound service as
        // not connected.
        if (mBluetoothLeService == null) {
            return -1;
        }
        return mBluetoothLeService.getConnectionState(inAddress);
    }

    private void writeNextSegmentOfAlbumURL(@NonNull String inAddress) {
        BleDeviceContext bleDeviceContext = findWithAddress(inAddress);
        if (bleDeviceContext == null) {
            return;
        }
        // Called after each acknowledged write of the size or a segment. A null segment means the
        // payload is used up, which ends the chain by unregistering the receiver.
        byte[] segment = bleDeviceContext.getNextSegment();
        if (segment != null) {
            BluetoothGattCharacteristic theChar = bleDeviceContext.getOneTimeShareService().getCharacteristic(UUID_ONE_TIME_SHARE_ALBUM_URL);
            // A 100 ms pause between acknowledged segment writes, shorter than the 200 ms
            // DELAY_MSEC used for the size write.
            writeCharacteristicDelayed(inAddress, theChar, segment, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, 100);
        } else {
            unregisterSegmentedWriteReceiver();
        }
    }

    private void unregisterSegmentedWriteReceiver() {
        // The flag is checked and cleared first, because unregisterReceiver throws for a receiver
        // that is not registered and onTerminate may call this when no upload ran.
        if (mIsSegmentedWriteReceiverRegistered) {
            mIsSegmentedWriteReceiverRegistered = false;
            getContext().unregisterReceiver(mBleSegmentedWriteReceiver);
        }
    }

    /**
     * 保存済みのSSID・暗号化キーをデバイス情報に設定
     * @param inAddress
     */
    private void prepareSSIDAndPassword(@NonNull String inAddress) {
        final BleDeviceContext bleDevice = findWithAddress(inAddress);
        // Overwrites the context's SSID and password with the saved copies; when there is no saved
        // entry, both are left untouched.
        PeripheralInfo peripheralInfo = mSavedPeripheralInfoManager.findWithAddress(inAddress);
        if (peripheralInfo != null) {
            bleDevice.setSSID(peripheralInfo.getSSID());
            bleDevice.setPassword(peripheralInfo.getPassword());
        }
    }

    /**
     * DeviceName受信
     * @param inAddress
     * @param inValue
     */
    private void didReceiveDeviceName(@NonNull String inAddress, byte[] inValue) {
        final BleDeviceContext theSender = findWithAddress(inAddress);
        String theDeviceName = null;
        // new String decodes with the platform default charset.
        if (inValue != null) {
            theDeviceName = new String(inValue);
            Log.d(TAG, "Device name: \"" + theDeviceName + "\"");
        }
        // ペアリングモードと名前末尾の空白の有無が食い違う場合のみ有効なデバイス
        if ((theDeviceName != null) && (theSender.isPairingMode() != theDeviceName.endsWith(" "))) {
            // Valid combinations: pairing mode with a name lacking a trailing space goes on to
            // read the SSID, and normal mode with a trailing space counts as connected. For
            // example, "X " while not pairing is accepted, while "X " during pairing, like a null
            // name, unlinks the device.
            if (theSender.isPairingMode()) {
                BluetoothGattCharacteristic theInfo = theSender.getWiFiConnectionService().getCharacteristic(UUID_WIFI_SSID);
                readCharacteristicDelayed(inAddress, theInfo, DELAY_MSEC);
            } else {
                // Normal reconnect: announces the connection, enables the server request
                // notification that starts the notification chain, restores the saved SSID and
                // password, and stops the 24 second timeout.
                broadcastAction(ACTION_DEVICE_CONNECTED);
                // 通信要求通知をセットします
                if (theSender.getWiFiConnectionService() != null) {
                    BluetoothGattCharacteristic theNotfiyChar = theSender.getWiFiConnectionService().getCharacteristic(UUID_CONNECTION_REQUEST_BY_SERVER);
                    setCharacteristicNotificationDelayed(inAddress, theNotfiyChar, true, DELAY_MSEC);
                }
                prepareSSIDAndPassword(inAddress);
                cancelBleConnectionTimer(inAddress);
            }
        } else { // 不正なカメラ
            Log.w(TAG, "Will disconnect. Characteristic DEVICE_NAME is invalid.");
            // The unlink runs 200 ms later on a DelayedTask rather than inside this broadcast
            // handler, and it removes the saved pairing.
            new DelayedTask().start(new Runnable() {
                @Override
                public void run() {
                    stopConnectToPeripheral(inAddress, true);
                    broadcastAction(ACTION_CANCEL_CONNECT);
                }
            }, DELAY_MSEC);
        }
    }

    /**
     * SSID受信
     * @param inAddress
     * @param inValue
     */
    private void didReceiveSSID(@NonNull String inAddress, String inValue) {
        final BleDeviceContext theSender = findWithAddress(inAddress);
        // A null value keeps any SSID already in the context; the password read is queued either
        // way, so pairing moves on to didReceivePassword.
        if (inValue != null) {
            theSender.setSSID(inValue);
        }
        BluetoothGattCharacteristic theInfo = theSender.getWiFiConnectionService().getCharacteristic(UUID_WIFI_PASSWORD);
        readCharacteristicDelayed(inAddress, theInfo, DELAY_MSEC);
    }

    /**
     * パスワード受信
     * @param inAddress
     * @param inValue
     */
    private void didReceivePassword(@NonNull String inAddress, String inValue) {
        final BleDeviceContext theSender = findWithAddress(inAddress);
        if (inValue != null) {
            theSender.setPassword(inValue);
        }
        // When both values are present, whether just read or left from before, the credentials are
        // broadcast, a replaced address is dropped from the saved list and this device's
        // PeripheralInfo is added. Otherwise only ACTION_DID_RECEIVE_NO_SSID_AND_PASSWORD goes out
        // and nothing is saved.
        if ((theSender.getSSID() != null) && (theSender.getPassword() != null)) {
            final Intent theIntent = new Intent(ACTION_DID_RECEIVE_SSID_AND_PASSWORD);
            theIntent.putExtra(EXTRA_SSID, theSender.getSSID());
            theIntent.putExtra(EXTRA_PASSWORD, theSender.getPassword());
            theIntent.putExtra(EXTRA_ADDRESS, inAddress);
            sendLocalBroadcast(theIntent);
            if (mAddressForReplace != null) {
                mSavedPeripheralInfoManager.removeWithAddress(mAddressForReplace);
                mAddressForReplace = null;
            }
            PeripheralInfo thePeripheral = theSender.getPeripheralInfo();
            mSavedPeripheralInfoManager.add(thePeripheral);
        } else {
            broadcastAction(ACTION_DID_RECEIVE_NO_SSID_AND_PASSWORD);
        }
        // Server request notifications are enabled in both outcomes; their confirmation starts the
        // chain in onDisUpdateNotificationStateForCharacteristic.
        if (theSender.getWiFiConnectionService() != null) {
            BluetoothGattCharacteristic theNotfiyChar = theSender.getWiFiConnectionService().getCharacteristic(UUID_CONNECTION_REQUEST_BY_SERVER);
            setCharacteristicNotificationDelayed(inAddress, theNotfiyChar, true, DELAY_MSEC);
        }
        // Pairing ends here, so the timeout stops and the pairing flag clears; a later reconnect
        // then takes the normal branch of didReceiveDeviceName.
        cancelBleConnectionTimer(inAddress);
        // ペアリングフラグクリア
        theSender.setIsPairingMode(false);

        // 受信できなかった場合は保存済みの値を使う
        if( (theSender.getSSID()==null) || (theSender.getPassword()==null) ) {
            // Runs after the broadcast and save above, so fallback values restored here are
            // neither broadcast nor saved by this call.
            prepareSSIDAndPassword(inAddress);
        }
    }

    /**
     * サーバーからの通信要求受信
     * @param inAddress
     */
    private void didReceiveConnectionRequestByServer(@NonNull String inAddress) {
        Log.i(TAG, "Did receive connection request by server (" + inAddress + ")");
        BleDeviceContext theSender = findWithAddress(inAddress);

        // Relays the stored SSID and password, which may be null if none were read or saved; a
        // notification from an address without a context is dropped.
        if (theSender != null) {
            // SSID・暗号化キーを通知
            final Intent theIntent = new Intent(ACTION_CONNECTION_REQUEST_BY_SERVER);
            theIntent.putExtra(EXTRA_SSID, theSender.getSSID());
            theIntent.putExtra(EXTRA_PASSWORD, theSender.getPassword());
            theIntent.putExtra(EXTRA_ADDRESS, inAddress);
            sendLocalBroadcast(theIntent);
        }
    }

    /**
     * 一時公開アルバム名受信
     * @param inAddress
     * @param inValue
     */
    private void didReceiveOntimeShareAlbumName(@NonNull String inAddress, String inValue) {
        if (inValue != null) {
            // The first two characters are the request id and the rest is the album name, so
            // "07Spring" gives "07" and "Spring"; a value shorter than two characters makes
            // substring throw StringIndexOutOfBoundsException.
            String theRequestId = inValue.substring(0, 2); // 先頭2文字
            String theAlbumName = inValue.substring(2);
            Log.v(TAG, "didReceiveOntimeShareAlbumName(" + theRequestId + ", " + theAlbumName + ")");
            final Intent theIntent = new Intent(ACTION_RECEIVE_ONE_TIME_SHARE_ALBUM_NAME);
            theIntent.putExtra(EXTRA_REQUEST_ID, theRequestId);
            theIntent.putExtra(EXTRA_ALBUM_NAME, theAlbumName);
            theIntent.putExtra(EXTRA_ADDRESS, inAddress);
            sendLocalBroadcast(theIntent);
        }
    }

    /**
     * Notify for capture time
     * @param inAddress
     * @param inValue
     */
    private void didReceiveNotifyGetLocationImageCaptureTime(@NonNull String inAddress, long inValue) {
        Log.v(TAG, "didReceiveNotifyGetLocationImageCaptureTime(" + inValue + ")");
        final Intent theIntent = new Intent(ACTION_RECEIVE_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME);
        theIntent.putExtra(EXTRA_IMAGE_CAPTURE_TIME, inValue);
        theIntent.putExtra(EXTRA_ADDRESS, inAddress);
        sendLocalBroadcast(theIntent);
    }

    /**
     * エラー通知送信
     * @param inAddress
     * @param inUuid
     */
    private void didReceiveError(String inAddress, UUID inUuid) {
        Log.v(TAG, "didReceiveError(" + inUuid + ")");
        final Intent theIntent = new Intent(ACTION_ERROR);
        // Callers pass the failing characteristic's service UUID, which goes out under
        // EXTRA_CHARACTERISTIC_UUID as a Serializable.
        theIntent.putExtra(EXTRA_CHARACTERISTIC_UUID, inUuid);
        theIntent.putExtra(EXTRA_ADDRESS, inAddress);
        sendLocalBroadcast(theIntent);
    }

    private void onConnected(@NonNull String inAddress) {
        final BleDeviceContext theSender = findWithAddress(inAddress);
        if (theSender != null) {
            // Runs for cameras and MT devices alike; the timeout is armed again so service
            // discovery also gets 24 seconds.
            theSender.onConnected();
            wakeupBleConnectionTimer(inAddress, "ACTION_GATT_CONNECTED"); // GATT接続待機時にタイマー起動
        }
    }
    private void onDisconnected(@NonNull final String inAddress, int inStatus) {
        // Only status 133 gets ACTION_DISCONNECTED_ERROR with the status attached; any other
        // failing status and a clean disconnect both send ACTION_DEVICE_DISCONNECTED. An intent
        // without a status extra counts as GATT_SUCCESS.
        if (inStatus != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "onDisconnected(" + inAddress + ", " + inStatus + ")");
            if (inStatus == 133) {
                Intent theIntent = new Intent(ACTION_DISCONNECTED_ERROR);
                theIntent.putExtra(EXTRA_ERROR, inStatus);
                sendLocalBroadcast(theIntent);
            } else {
                broadcastAction(ACTION_DEVICE_DISCONNECTED);
            }
        } else {
            broadcastAction(ACTION_DEVICE_DISCONNECTED);
        }
        BleDeviceContext theSender = findWithAddress(inAddress);
        if (theSender != null) {
            WakeLockManager.getInstance().acquire();
            // The timeout is cancelled and the GATT closed before the reconnect, and clearing the
            // flag lets startConnectToPeripheral pass its in-progress guard.
            cancelBleConnectionTimer(inAddress);
            disconnectFromBleDevice(inAddress);
            theSender.setIsTryConnectBle(false);

            // 500ms後に再接続を開始
            final Timer theTask = new Timer();
            // Reconnects 500 ms later on a new Timer thread; for an MT address, onMTDisconnected
            // also runs from the receiver once this returns.
            theTask.schedule(new TimerTask() {
                @Override
                public void run() {
                    startConnectToPeripheral(inAddress);
                }
            }, 500);
        }
    }
    private void onServicesDiscovered(@NonNull String inAddress) {
        BleDeviceContext theSender = findWithAddress(inAddress);
        logCharacteristics(inAddress);
        // Each known service that is found gets stored in the context; a service absent from this
        // discovery leaves whatever the context held before.
        BluetoothGattService theWiFiConnectionService = mBluetoothLeService.getService(inAddress, UUID_SERVICE_WIFI_CONNECTION);
        if (theWiFiConnectionService != null) {
            theSender.setWiFiConnectionService(theWiFiConnectionService);
            // The Device Name characteristic is looked up inside the Wi-Fi connection service, and
            // its read starts the pairing or reconnect sequence in didReceiveDeviceName.
            BluetoothGattCharacteristic theInfo = theSender.getWiFiConnectionService().getCharacteristic(UUID_DEVICE_NAME);
            if (theInfo != null) {
                readCharacteristicDelayed(inAddress, theInfo, DELAY_MSEC);
            }
        }
        BluetoothGattService theAppExecutionService = mBluetoothLeService.getService(inAddress, UUID_SERVICE_APP_EXECUTION);
        if (theAppExecutionService != null) {
            theSender.setAppExecutionService(theAppExecutionService);
        }
        BluetoothGattService theOneTimeShareService = mBluetoothLeService.getService(inAddress, UUID_SERVICE_ONE_TIME_SHARE);
        if (theOneTimeShareService != null) {
            theSender.setOneTimeShareService(theOneTimeShareService);
        }
        BluetoothGattService theNotifyGetLocationService = mBluetoothLeService.getService(inAddress, UUID_SERVICE_NOTIFY_GET_LOCATION);
        if (theNotifyGetLocationService != null) {
            theSender.setNotifyGetLocationService(theNotifyGetLocationService);
        }
        BluetoothGattService theCameraSettingService = mBluetoothLeService.getService(inAddress, UUID_SERVICE_CAMERA_SETTING);
        if (theCameraSettingService != null) {
            theSender.setCameraSettingService(theCameraSettingService);
        }

        // Armed again for the Device Name stage; didReceiveDeviceName's normal branch or
        // didReceivePassword stops it.
        wakeupBleConnectionTimer(inAddress, "ACTION_GATT_SERVICES_DISCOVERED"); // サービス列挙待機時にタイマー起動
    }
    private void didReceiveApp1Execution(@NonNull String inAddress) {

    }
    private void onDataAvailable(@NonNull String inAddress, UUID inUuid, byte[] inValue) {
        // Camera dispatch by characteristic UUID. MT UUIDs match none of these branches and are
        // handled by onMTDataAvailable, which the receiver calls afterwards; any other UUID is
        // ignored.
        if (inUuid.equals(UUID_DEVICE_NAME)) { // DeviceName受信
            if (inValue != null) {
                didReceiveDeviceName(inAddress, inValue);
            } else {
                Log.i(TAG, "Characteristic value is null: " + inUuid.toString());
            }
        } else if (inUuid.equals(UUID_WIFI_SSID)) { // SSID受信
            if (inValue != null) {
                didReceiveSSID(inAddress, new String(inValue));
            } else {
                Log.i(TAG, "Characteristic value is null: " + inUuid.toString());
            }
        } else if (inUuid.equals(UUID_WIFI_PASSWORD)) { // PASSWORD受信
            if (inValue != null) {
                didReceivePassword(inAddress, new String(inValue));
            } else {
                Log.i(TAG, "Characteristic value is null: " + inUuid.toString());
            }
        } else if (inUuid.equals(UUID_CONNECTION_REQUEST_BY_SERVER)) { // サーバーからの通信要求受信
            didReceiveConnectionRequestByServer(inAddress);
        } else if (inUuid.equals(UUID_APP1_EXECUTION)) {
            didReceiveApp1Execution(inAddress);
        } else if (inUuid.equals(UUID_ONE_TIME_SHARE_ALBUM_NAME)) {
            // Album names are decoded as UTF-8, while Device Name, SSID and password use the
            // platform default charset.
            didReceiveOntimeShareAlbumName(inAddress, new String(inValue, Charset.forName("UTF-8")));
        } else if (inUuid.equals(UUID_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME)) { // ImageCaptureのTimeStampを受信
            // getLong reads the first eight bytes, most significant first, so 00 00 00 00 00 00 01
            // 00 gives 256; fewer than eight bytes makes getLong throw BufferUnderflowException.
            ByteBuffer converter = ByteBuffer.wrap(inValue).order(ByteOrder.BIG_ENDIAN);
            long value = converter.getLong();
            Log.v(TAG, "IMAGE_CAPTURE_TIME: \"" + ByteArrayUtil.getHexStringFromBytes(inValue) + "\" (" + inValue.length + "byte) => int64: " + value);
            didReceiveNotifyGetLocationImageCaptureTime(inAddress, value);
        }
    }
    private void onDisUpdateNotificationStateForCharacteristic(@NonNull String inAddress, UUID inUuid) {
        final BleDeviceContext theSender = findWithAddress(inAddress);
        // Chains the notification enables. Confirmation for the server request turns on
        // APP1_EXECUTION and sends ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC, APP1's
        // confirmation turns on the album name, and the album name's confirmation turns on the
        // capture time. Each enable waits for the previous confirmation, and a missing service
        // ends the chain at that step.
        if (inUuid.equals(UUID_CONNECTION_REQUEST_BY_SERVER)) {
            if (theSender.getAppExecutionService() != null) {
                BluetoothGattCharacteristic theNotfiyChar = theSender.getAppExecutionService().getCharacteristic(UUID_APP1_EXECUTION);
                setCharacteristicNotificationDelayed(inAddress, theNotfiyChar, true, DELAY_MSEC);
                final Intent theIntent = new Intent(ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC);
                theIntent.putExtra(EXTRA_ADDRESS, inAddress);
                sendLocalBroadcast(theIntent);
            }
        } else if (inUuid.equals(UUID_APP1_EXECUTION)) {
            if (theSender.getOneTimeShareService() != null) {
                setCharacteristicNotificationDelayed(inAddress, theSender.getOneTimeShareService().getCharacteristic(UUID_ONE_TIME_SHARE_ALBUM_NAME), true, DELAY_MSEC);
            }
        } else if (inUuid.equals(UUID_ONE_TIME_SHARE_ALBUM_NAME)) {
            if (theSender.getNotifyGetLocationService() != null) {
                setCharacteristicNotificationDelayed(inAddress, theSender.getNotifyGetLocationService().getCharacteristic(UUID_NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME), true,  DELAY_MSEC);
            }
        }
    }

    private void onDidWriteCharacteristic(@NonNull String inAddress, UUID inUuid) {
        if (inUuid.equals(UUID_TIME_INFORMATION)) {
            final Intent theIntent = new Intent(ACTION_WRITE_TIMEINFORMATION);
            theIntent.putExtra(EXTRA_ADDRESS, inAddress);
            theIntent.putExtra(EXTRA_CHARACTERISTIC_UUID, inUuid);
            sendLocalBroadcast(theIntent);
        }
    }

    /**
     * BLE接続CharacteristicUUIDからRead
     * @param inAddress
     * @param inCharacteristic
     * @param inDelayTime
     */
    private void readCharacteristicDelayed(String inAddress, BluetoothGattCharacteristic inCharacteristic, long inDelayTime) {
        // Each call makes its own java.util.Timer, and the read runs on that Timer's thread after
        // the delay. A null characteristic, such as one the device lacks, is only logged and sends
        // no ACTION_ERROR.
        if (inCharacteristic != null) {
            final String theIpAddr = inAddress;
            final BluetoothGattCharacteristic theCharacteristic = inCharacteristic;
            Timer theTask = new Timer();
            theTask.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A false return from the service becomes ACTION_ERROR keyed by the
                    // characteristic's service UUID.
                    if (!mBluetoothLeService.readCharacteristic(theIpAddr, theCharacteristic)) {
                        Log.e(TAG, "Fail readCharacteristic (Service=" + theCharacteristic.getService().getUuid() + ", Characteristic=" + theCharacteristic.getUuid().toString() + ").");
                        didReceiveError(inAddress, theCharacteristic.getService().getUuid()); // エラー通知送信
                    }
                }
            }, inDelayTime);
        } else {
            Log.w(TAG, "readCharacteristicDelayed: Characteristic is null.");
        }
    }

    /**
     * BLE接続CharacteristicUUIDへWrite
     *
     * @param inAddress
     * @param inCharacteristic
     * @param inValue
     * @param inWriteType
     * @param inDelayTime
     */
    private void writeCharacteristicDelayed(String inAddress, BluetoothGattCharacteristic inCharacteristic, byte[] inValue, int inWriteType, long inDelayTime) {
        if (inCharacteristic != null) {
            final String theIpAddr = inAddress;
            final BluetoothGattCharacteristic theCharacteristic = inCharacteristic;
            final byte[] theValue = inValue;
            final int theWriteType = inWriteType;
            Timer theTask = new Timer();
            theTask.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Value and write type are set on the characteristic object when the timer
                    // fires, immediately before the write call.
                    theCharacteristic.setValue(theValue);
                    theCharacteristic.setWriteType(theWriteType);
                    if (!mBluetoothLeService.writeCharacteristic(theIpAddr, theCharacteristic)) {
                        Log.e(TAG, "Fail writeCharacteristic (Service=" + theCharacteristic.getService().getUuid() + ", Characteristic=" + theCharacteristic.getUuid().toString() + ")");
                        didReceiveError(theIpAddr, theCharacteristic.getService().getUuid()); // エラー通知送信
                    }
                }
            }, inDelayTime);
        } else {
            Log.w(TAG, "writeCharacteristicDelayed: Characteristic is null.");
        }
    }

    /**
     * BLE接続CharacteristicUUIDへNotification有効化
     * @param inAddress
     * @param inCharacteristic
     * @param inEnable
     * @param inDelayTime
     */
    private void setCharacteristicNotificationDelayed(String inAddress, BluetoothGattCharacteristic inCharacteristic, boolean inEnable, long inDelayTime) {
        if (inCharacteristic != null) {
            final String theIpAddr = inAddress;
            final BluetoothGattCharacteristic theCharacteristic = inCharacteristic;
            final boolean theEnable = inEnable;
            Timer theTask = new Timer();
            theTask.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Success is reported only by the service's DID_UPDATE_NOTIFICATION_STATE
                    // broadcast, which drives the chain in
                    // onDisUpdateNotificationStateForCharacteristic.
                    mBluetoothLeService.setCharacteristicNotification(theIpAddr, theCharacteristic, theEnable);
                }
            }, inDelayTime);
        } else {
            Log.w(TAG, "setCharacteristicNotificationDelayed: Characteristic is null.");
        }
    }

    private void logCharacteristics(String inAddress) {
        // Logs every discovered service and characteristic UUID at verbose level; a null list logs
        // nothing.
        List<BluetoothGattService> theTheGattServiceList = mBluetoothLeService.getSupportedGattServices(inAddress);
        if (theTheGattServiceList != null) {
            for (BluetoothGattService theService : theTheGattServiceList) {
                Log.v(TAG, "Service: " + theService.getUuid().toString());
                if (theService.getCharacteristics() != null) {
                    for (BluetoothGattCharacteristic theCharacteristic : theService.getCharacteristics()) {
                        Log.v(TAG, "Characteristic: " + theCharacteristic.getUuid().toString());
                    }
                }
            }
        }
    }

    /**
     * BLE Status Connect用 Timer
     * @param inAddress
     * @param inReason
     */
    private void wakeupBleConnectionTimer(String inAddress, String inReason) {
        BleDeviceContext theSender = findWithAddress(inAddress);
        if (theSender != null) {
            // BleDeviceContext.wakeupBleConnectionTimer supplies the Timer for the given reason,
            // and a BleTimeoutTimerTask for this address is scheduled on it 24 seconds out;
            // cancelBleConnectionTimer is the matching stop call.
            theSender.wakeupBleConnectionTimer(inReason).schedule(new BleTimeoutTimerTask(inAddress), BLE_CONNECTION_TIMEOUT_MSEC);
        }
    }

    private void cancelBleConnectionTimer(String inAddress) {
        BleDeviceContext theSender = findWithAddress(inAddress);
        if (theSender != null) {
            theSender.cancelBleConnectionTimer();
        }
    }

    private BleDeviceContext findWithAddress(String inAddress) {
        // A missing address, null included, returns null.
        if (mDevices.containsKey(inAddress)) {
            return mDevices.get(inAddress);
        }
        return null;
    }

    private void addNewDeviceContext(String inAddress) {
        // Always replaces any existing context for the address with a new one.
        mDevices.put(inAddress, new BleDeviceContext(getContext()));
    }

    /**
     * @param inMessage
     */
    private void broatcastTimeout(String inMessage) {
        // ACTION_TIMEOUT carries only the message, with no address attached.
        final Intent gattIntent = new Intent(ACTION_TIMEOUT);
        gattIntent.putExtra(EXTRA_MESSAGE, inMessage);
        sendLocalBroadcast(gattIntent);
    }

    /**
     * @param inAction
     */
    private void broadcastAction(String inAction) {
        sendLocalBroadcast(new Intent(inAction));
    }

    private void sendLocalBroadcast(Intent intent) {
        // App-facing results go through LocalBroadcastManager, so only receivers registered with
        // it in this process see them, unlike the Context receivers used for the service's own
        // broadcasts.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * SceneAlbumManagerからのSceneAlbumURL受信
     */
    private class SceneAlbumManagerReceiver extends BroadcastReceiverWithFilter {

        @Override
        public void onReceive(Context inContext, Intent inIntent) {
            String action = inIntent.getAction();
            // The filter admits only ALBUM_WEB_URI; the address, request id and URI come from the
            // sender's extras and start the segmented upload after DELAY_MSEC.
            switch (action) {
                case "SceneAlbumManager.ALBUM_WEB_URI":
                    String address = inIntent.getStringExtra("SceneAlbumManager.ADDRESS");
                    String requestID = inIntent.getStringExtra("SceneAlbumManager.REQUEST_ID");
                    String uri = inIntent.getStringExtra("SceneAlbumManager.URI");
                    onWriteSceneAlbumWebUri(address, requestID, uri, DELAY_MSEC);
                    break;
                default:
                    Log.w(TAG, "Unknown action=" + action);
                    break;
            }
        }

        @Override
        public IntentFilter filter() {
            return filterWithActions(
                    "SceneAlbumManager.ALBUM_WEB_URI"
            );
        }
    }

    /**
     * BluetoothLeServiceからの通知を受けるレシーバー
     */
    private class BluetoothLeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions arrive prefixed with the application id; stripping the prefix leaves the
            // base names matched below.
            String action = BluetoothLeService.actionByDeletingApplicationId(mApplicationId, intent.getAction());
            String address = intent.getStringExtra(".ble.EXTRA_ADDRESS");
            // For each GATT event the camera handler runs first and, with MT support on, the MT
            // handler runs after it on the same intent; DID_WRITE_CHARACTERISTIC has no MT
            // handler.
            switch (action) {
                case "BluetoothLeService.GATT_CONNECTED": // 接続成功
                    onConnected(address);
                    break;
                case "BluetoothLeService.GATT_DISCONNECTED": // 切断
                    // A missing status extra defaults to GATT_SUCCESS, which onDisconnected treats
                    // as a normal disconnect.
                    int status = intent.getIntExtra(".ble.OPERATION_STATUS", BluetoothGatt.GATT_SUCCESS);
                    onDisconnected(address, status);
                    if (mHasFeatureMT) {
                        onMTDisconnected(address, status);
                    }
                    break;
                case "BluetoothLeService.GATT_SERVICES_DISCOVERED": // サービス検出
                    onServicesDiscovered(address);
                    if (mHasFeatureMT) {
                        onMTServicesDiscovered(address);
                    }
                    break;
                case "BluetoothLeService.DATA_AVAILABLE": // Characteristic受信あり
                    UUID uuid = (UUID) intent.getSerializableExtra(".ble.EXTRA_DATA_UUID");
                    byte[] value = intent.getByteArrayExtra(".ble.EXTRA_DATA");
                    onDataAvailable(address, uuid, value);
                    if (mHasFeatureMT) {
                        onMTDataAvailable(address, uuid, value);
                    }
                    break;
                case "BluetoothLeService.DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC":
                    UUID uuid1 = (UUID) intent.getSerializableExtra(".ble.EXTRA_DATA_UUID");
                    onDisUpdateNotificationStateForCharacteristic(address, uuid1);
                    if (mHasFeatureMT) {
                        onMTDisUpdateNotificationStateForCharacteristic(address, uuid1);
                    }
                    break;
                case "BluetoothLeService.DID_WRITE_CHARACTERISTIC":
                    UUID uuid2 = (UUID) intent.getSerializableExtra(".ble.EXTRA_DATA_UUID");
                    onDidWriteCharacteristic(address, uuid2);
                    break;
                default:
                    Log.w(TAG, "Unknown action: \"" + action + "\"");
                    break;
            }
        }
    }

    private class BleSegmentedWriteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = BluetoothLeService.actionByDeletingApplicationId(mApplicationId, intent.getAction());
            switch (action) {
                // Registered only during an album upload, alongside the main receiver; it sees
                // every DID_WRITE_CHARACTERISTIC but continues the chain only for the size and URL
                // characteristics.
                case "BluetoothLeService.DID_WRITE_CHARACTERISTIC":
                    UUID uuid = (UUID) intent.getSerializableExtra(".ble.EXTRA_DATA_UUID");
                    String address = intent.getStringExtra(".ble.EXTRA_ADDRESS");
                    if (uuid.equals(UUID_ONE_TIME_SHARE_ALBUM_URL_SIZE)) {
                        Log.d(TAG, "Did write: ALBUM_URL_SIZE");
                        writeNextSegmentOfAlbumURL(address);
                    } else if (uuid.equals(UUID_ONE_TIME_SHARE_ALBUM_URL)) {
                        Log.d(TAG, "Did write: ALBUM_URL");
                        writeNextSegmentOfAlbumURL(address);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fires 24 seconds after a connection stage is armed; what it does depends on whether the
     * attempt is still live and whether the address is the first saved MT address.
     */
    private class BleTimeoutTimerTask extends TimerTask {

        private String mAddress;

        public BleTimeoutTimerTask(String inAddress) {
            mAddress = inAddress;
        }

        @Override
        public void run() {
            BleDeviceContext context = findWithAddress(mAddress);
            Log.d(TAG, "BleTimeoutTimerTask fires: isTryConnectBle=" + context.isTryConnectBle());
            // While an attempt is live, the first saved MT address reconnects only if MT reports
            // not connected, and returns quietly if it is connected. Any other address broadcasts
            // a retrying timeout, closes the GATT, waits 500 ms and rescans. With no live attempt,
            // only the give-up timeout message is broadcast.
            if (context.isTryConnectBle()) {
                if (mHasFeatureMT && getMTAddressList() != null &&
                        getMTAddressList().size() > 0 &&
                        mAddress.equals(getMTAddressList().get(0))) {
                    if (getConnectionStateForMT(mAddress) != ConnectionState.CONNECTED) {
                        Log.d(TAG, "startConnectToPeripheral TimerTask not connect");
                        ThreadUtil.sleep(500);
                        context.setIsTryConnectBle(false);
                        startConnectToPeripheral(mAddress);
                    } else {
                        return;
                    }
                } else {
                    Log.w(TAG, "didBleConnection: Wakeup connection timer timeout!");
                    broatcastTimeout("BLE接続タイムアウト。リトライ中");
                    disconnectFromBleDevice(mAddress);
                    // The 500 ms wait runs on the Timer's thread between closing and the new scan;
                    // the flag is cleared so startConnectToPeripheral passes its guard.
                    ThreadUtil.sleep(500);
                    // BLE切断後のSCAN開始
                    context.setIsTryConnectBle(false);
                    startConnectToPeripheral(mAddress);
                }
            } else {
                broatcastTimeout("BLE接続 or 列挙タイムアウト。やり直してください");
            }
        }
    }

    //========================================================================================
    // for MT
    //========================================================================================

    public List<String> getMTAddressList() {
        // Null when MT support is off; BleTimeoutTimerTask checks for that, and onMTDisconnected
        // is called only with MT support on.
        return (mSavedMTPeripheralInfoManager != null) ? mSavedMTPeripheralInfoManager.getAddressList() : null;
    }

    public List<String> getMTDisplayNameList() {
        return mSavedMTPeripheralInfoManager.getDisplayNameList();
    }

    public ConnectionState getConnectionStateForMT(@NonNull String inBleAddress) {
        // Same mapping as getConnectionState but gated on any saved MT device, so once one MT
        // device is saved an unsaved address also reports DEVICE_OFF; startConnectToPeripheral
        // uses it to skip MT devices that are already connected.
        if (hasPairingMT()) {
            int bleConnectionState = getBleConnectionState(inBleAddress);

            if (bleConnectionState == BluetoothProfile.STATE_CONNECTED) {
                return ConnectionState.CONNECTED;
            }
            return ConnectionState.DEVICE_OFF;
        } else {
            return ConnectionState.NOT_PAIRING;
        }
    }

    public boolean hasPairingMT() {
        return (mSavedMTPeripheralInfoManager != null) && (mSavedMTPeripheralInfoManager.hasPairingMT());
    }

    public void stopConnectToPeripheralForMT(String inAddress, boolean inRemoveDeviceInfo) {
        Log.v(TAG, "stopConnectToPeripheralForMT(" + inAddress + ", " + inRemoveDeviceInfo + ")");
        // Differs from the camera version: no Wi-Fi entry is deleted,
        // ACTION_DELETE_PERIPHERAL_INFO is sent only when a context exists, and the saved MT entry
        // is removed even for an address without a context.
        BleDeviceContext context = findWithAddress(inAddress);
        if (context != null) {
            // 接続プロセスの中断
            if (context.isTryConnectBle()) {
                context.setIsTryConnectBle(false);
                context.getBleFindWakeup().cancelStart();
                if (context.getBleFindDevice() != null) {
                    context.getBleFindDevice().scanStop();
                }
                disconnectFromBleDevice(inAddress);
            }

            broadcastAction(ACTION_DELETE_PERIPHERAL_INFO);
        }
        // ペアリング情報を削除
        if (inRemoveDeviceInfo) {
            if (mSavedMTPeripheralInfoManager != null) {
                mSavedMTPeripheralInfoManager.removeWithAddress(inAddress);
            }
        }
    }

    private void onMTDisconnected(final String inAddress, int inStatus) {
        if (inAddress == null) return;
        // The disconnect is handled as MT only when the address is in the saved MT list; the
        // broadcast and preference resets then run once, in addition to the broadcast
        // onDisconnected already sent.
        for (String address: getMTAddressList()) {
            if (address.equals(inAddress)) {
                Log.w(TAG, "onMTDisconnected(" + inAddress + ", " + inStatus + ")");
                broadcastAction(ACTION_DEVICE_DISCONNECTED);
                // Mirror, RT color and RT mode go back to ON, white and GOLF_RT_F when the MT
                // device drops.
                CamPreferences.GOLF_MIRROR.set(Mirror.ON);
                MTPreferences.RT_COLOR.set(RTColor.RT_WHITE_COLOR);
                MTPreferences.GOLF_RT_MODE.set(RTMode.GOLF_RT_F);
                break;
            }
        }
    }

    private void onMTServicesDiscovered(@NonNull String inAddress) {
        BleDeviceContext theSender = findWithAddress(inAddress);
        logCharacteristics(inAddress);
        // Runs for every discovered device when MT support is on, after the camera handler.
        // finishFlag stays true only if all four MT services exist, and only then are
        // notifications enabled and ACTION_SERVICE_CONNECTED sent.
        boolean finishFlag = true;
        BluetoothGattService theMTGolfService =
                mBluetoothLeService.getService(inAddress, UUID_SERVICE_MT_GOLF);
        if (theMTGolfService != null) {
            // Finding the golf service is what saves the device as an MT peripheral, after
            // removing the address stored by connectToBleDevice if one is set; a device without
            // this service is never added to the MT list here.
            theSender.setMTGolfService(theMTGolfService);
            if (mAddressForReplace != null) {
                mSavedMTPeripheralInfoManager.removeWithAddress(mAddressForReplace);
                mAddressForReplace = null;
            }
            PeripheralInfoForMT thePeripheral = theSender.getPeripheralInfoForMT();
            mSavedMTPeripheralInfoManager.add(thePeripheral);
        } else {
            finishFlag = false;
        }
        BluetoothGattService theMTInfoService =
                mBluetoothLeService.getService(inAddress, UUID_SERVICE_MT_INFO);
        if (theMTInfoService != null) {
            theSender.setMTInfoService(theMTInfoService);
        } else {
            finishFlag = false;
        }
        BluetoothGattService theMTWLanControl =
                mBluetoothLeService.getService(inAddress, UUID_SERVICE_MT_WLAN_CONTROL);
        if (theMTWLanControl != null) {
            theSender.setMTWLanControlService(theMTWLanControl);
        } else {
            finishFlag = false;
        }
        BluetoothGattService theMTDeviceInfo =
                mBluetoothLeService.getService(inAddress, UUID_SERVICE_MT_DEVICE_INFORMATION);
        if (theMTDeviceInfo != null) {
            theSender.setMTDeviceInformationService(theMTDeviceInfo);
        } else {
            finishFlag = false;
        }
        if (finishFlag) {
            // setMTNotification uses all four services without null checks, so it is reached only
            // after each one was found.
            setMTNotification(inAddress);
            // Reuses ACTION_SERVICE_CONNECTED, the action also sent when the service binds, with
            // no address extra.
            Intent connectedIntent = new Intent(ACTION_SERVICE_CONNECTED);
            sendLocalBroadcast(connectedIntent);
        }
    }

    private void setMTNotification(@NonNull String inAddress) {
        BleDeviceContext theSender = findWithAddress(inAddress);
        // Enables every characteristic that can notify or indicate, in the order golf, info, WLAN
        // control, device information. Each enable waits 500 ms on the calling thread in
        // setMtCharacteristicNotificationDelayed, so six such characteristics keep this call busy
        // for about 3 seconds.
        List<BluetoothGattCharacteristic> mtGolfCharacteristics =
                theSender.getMTGolfService().getCharacteristics();
        if (mtGolfCharacteristics.size() > 0) {
            for (BluetoothGattCharacteristic c: mtGolfCharacteristics) {
                // PROPERTY_NOTIFY and PROPERTY_INDICATE are separate bits, and either one selects
                // the characteristic.
                if (((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) ||
                        (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    Log.d(TAG, "MT Golf CharacteristicNotification UUID=" + c.getUuid());
                    setMtCharacteristicNotificationDelayed(inAddress, c, true, 500);
                }
            }
        }
        List<BluetoothGattCharacteristic> mtInfoCharacteristics =
                theSender.getMTInfoService().getCharacteristics();
        if (mtInfoCharacteristics.size() > 0) {
            for (BluetoothGattCharacteristic c: mtInfoCharacteristics) {
                if (((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) ||
                        (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    Log.d(TAG, "MT Info CharacteristicNotification UUID=" + c.getUuid());
                    setMtCharacteristicNotificationDelayed(inAddress, c, true, 500);
                }
            }
        }
        List<BluetoothGattCharacteristic> mtWLanControlCharacteristics =
                theSender.getMTWLanControlService().getCharacteristics();
        if (mtWLanControlCharacteristics.size() > 0) {
            for (BluetoothGattCharacteristic c: mtWLanControlCharacteristics) {
                if (((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) ||
                        (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    setMtCharacteristicNotificationDelayed(inAddress, c, true, 500);
                }
            }
        }
        List<BluetoothGattCharacteristic> mtDeviceInfoCharacteristics =
                theSender.getMTDeviceInformationService().getCharacteristics();
        if (mtDeviceInfoCharacteristics.size() > 0) {
            for (BluetoothGattCharacteristic c: mtDeviceInfoCharacteristics) {
                if (((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) ||
                        (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    setMtCharacteristicNotificationDelayed(inAddress, c, true, 500);
                }
            }
        }
    }

    private void onMTDataAvailable(@NonNull String inAddress, UUID inUuid, byte[] inValue) {
        // When the MT manager exists, data from addresses not in the saved MT list is ignored, so
        // camera notifications do not reach MT decoding.
        if (mSavedMTPeripheralInfoManager != null &&
                mSavedMTPeripheralInfoManager.findWithAddress(inAddress) == null) {
            return;
        }
        if (inUuid.equals(UUID_MT_GOLF_EVENT)) {
            Log.d(TAG, "onMTDataAvailable mt golf event");
            if (inValue != null) {
                int eventId = MTDecoder.decodeMtGolfEvent(inValue);
                int eventStatus = MTDecoder.decodeMtGolfEventStatus(inValue);
                Intent didReceiveMTGolfEvent = new Intent(ACTION_DID_RECEIVE_MT_GOLF_EVENT);
                didReceiveMTGolfEvent.putExtra(EXTRA_EVENT_ID, eventId);
                didReceiveMTGolfEvent.putExtra(EXTRA_EVENT_STATUS, eventStatus);
                sendLocalBroadcast(didReceiveMTGolfEvent);
            }
        } else if (inUuid.equals(UUID_MT_GOLF_CONTROL_POINT)) {
            byte requestCommandId = MTDecoder.decodeMtGolfControlPointResponseReqCommandId(inValue);
            int responseValue = MTDecoder.decodeMtGolfControlPointResponseValue(inValue);
            Log.d(TAG, "mt golf control point requestCommandId:" + requestCommandId + " responseValue:" + responseValue);
            Intent didReceiveMTGolfControlPoint = new Intent(
                    ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT);
            didReceiveMTGolfControlPoint.putExtra(EXTRA_REQUEST_COMMAND_ID, requestCommandId);
            didReceiveMTGolfControlPoint.putExtra(EXTRA_RESPONSE_VALUE, responseValue);
            sendLocalBroadcast(didReceiveMTGolfControlPoint);
        } else if (inUuid.equals(UUID_WAIST_ANGLE)) {
            // checkPointData splits waist angle values into point data, broadcast with a flag, and
            // real-time data, broadcast without one; both are decoded by decodeWaistAngle.
            if (MTDecoder.checkPointData(inValue)) {
                Log.d(TAG, "onMTDataAvailable 5 Point Data");
                WaistAngleData waistAngleData = MTDecoder.decodeWaistAngle(inValue);
                Intent didReceiveWaistAnglePointData = new Intent(ACTION_DID_RECEIVE_WAIST_ANGLE_POINT_DATA);
                didReceiveWaistAnglePointData.putExtra(EXTRA_WAIST_ANGLE, waistAngleData);
                didReceiveWaistAnglePointData.putExtra(EXTRA_WAIST_ANGLE_FLAG, MTDecoder.getFlag(inValue));
                sendLocalBroadcast(didReceiveWaistAnglePointData);
            } else {
                WaistAngleData waistAngleData = MTDecoder.decodeWaistAngle(inValue);
                Intent didReceiveWaistAngleRealTimeData = new Intent(ACTION_DID_RECEIVE_WAIST_ANGLE_REALTIME_DATA);
                didReceiveWaistAngleRealTimeData.putExtra(EXTRA_WAIST_ANGLE, waistAngleData);
                sendLocalBroadcast(didReceiveWaistAngleRealTimeData);
            }
        } else if (inUuid.equals(UUID_SWING_DATA)) {
            Log.d(TAG, "onMTDataAvailable swing data");
            byte[] swingData = MTDecoder.decodeSwingData(inValue);
            Intent didReceiveSwingData = new Intent(ACTION_DID_RECEIVE_SWING_DATA);
            didReceiveSwingData.putExtra(EXTRA_SWING_DATA, swingData);
            didReceiveSwingData.putExtra(EXTRA_SWING_DATA_FLAG, MTDecoder.getFlag(inValue));
            didReceiveSwingData.putExtra(EXTRA_SWING_DATA_LENGTH, MTDecoder.getSwingDataLength(inValue));
            sendLocalBroadcast(didReceiveSwingData);
        } else if (inUuid.equals(UUID_MT_BATTERY_LEVEL)) {
            Log.d(TAG, "onMTDataAvailable battery level");
            Intent didReceiveBatteryLevel = new Intent(ACTION_DID_RECEIVE_MT_BATTERY_LEVEL);
            didReceiveBatteryLevel.putExtra(EXTRA_BATTERY_LEVEL, inValue);
            sendLocalBroadcast(didReceiveBatteryLevel);
        } else if (inUuid.equals(UUID_MT_FIRMWARE_REVISION)) {
            Log.d(TAG, "onMTDataAvailable mt firmware revision");
            Intent didReceiveMtVersion = new Intent(ACTION_DID_RECEIVE_MT_VERSION);
            didReceiveMtVersion.putExtra(EXTRA_MT_VERSION, inValue);
            sendLocalBroadcast(didReceiveMtVersion);
        } else if (inUuid.equals(UUID_AUTO_POWER_OFF_TIME)) {
            Log.d(TAG, "onMTDataAvailable auto power off time");
            Intent didReceiveMtApo = new Intent(ACTION_DID_RECEIVE_MT_APO);
            didReceiveMtApo.putExtra(EXTRA_MT_APO, inValue);
            sendLocalBroadcast(didReceiveMtApo);
        } else if (inUuid.equals(UUID_VOLUME_LEVEL)) {
            Log.d(TAG, "onMTDataAvailable volume level");
            Intent didReceiveMtVolumeLevel = new Intent(ACTION_DID_RECEIVE_MT_VOLUME_LEVEL);
            didReceiveMtVolumeLevel.putExtra(EXTRA_MT_VOLUME_LEVEL, inValue);
            sendLocalBroadcast(didReceiveMtVolumeLevel);
        } else if (inUuid.equals(UUID_MT_STATUS)) {
            Log.d(TAG, "onMTDataAvailable mt status");
            int status = MTDecoder.decodeMtStatus(inValue);
            Intent didReceiveBondingAndAngleStatus =
                    new Intent(ACTION_DID_RECEIVE_MT_STATUS);
            didReceiveBondingAndAngleStatus.putExtra(EXTRA_MT_STATUS, status);
            sendLocalBroadcast(didReceiveBondingAndAngleStatus);
        } else if (inUuid.equals(UUID_CALIBRATION_STATUS)) {
            Log.d(TAG, "onMTDataAvailable calibration status");
            // Masking with 0xFF maps a signed result such as -1 to 255, so the extra is always
            // between 0 and 255.
            int calibrationStatus = MTDecoder.decodeCalibrationStatus(inValue) & 0xFF;
            Intent didReceiveCalibrationStatus = new Intent(ACTION_DID_RECEIVE_CALIBRATION_STATUS);
            didReceiveCalibrationStatus.putExtra(EXTRA_CALIBRATION_STATUS, calibrationStatus);
            sendLocalBroadcast(didReceiveCalibrationStatus);
        }
    }

    private void onMTDisUpdateNotificationStateForCharacteristic(
            @NonNull String inAddress, UUID inUuid) {
        findWithAddress(inAddress);
        Log.d(TAG, "onMTDisUpdateNotificationStateForCharacteristic");
    }

    public void writeMTGolfControlPoint(String inAddress, byte inCommandId, byte inCommandParam,
                                        long inDelayTime) {
        // Two-byte control point command: command id, then parameter, written with response after
        // the caller's delay on the calling thread; an unknown address does nothing.
        BleDeviceContext device = findWithAddress(inAddress);
        if (device != null) {
            byte[] theValue = {inCommandId, inCommandParam};
            Log.d(TAG, "writeMTGolfControlPoint inCommandId \"" + inCommandId + "\"");
            Log.d(TAG, "writeMTGolfControlPoint inCommandParam \"" + inCommandParam + "\"");
            BluetoothGattCharacteristic theMTGolfControlPoint =
                    device.getMTGolfService().getCharacteristic(UUID_MT_GOLF_CONTROL_POINT);
            writeCharacteristicDelayedForMT(inAddress, theMTGolfControlPoint, theValue,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, inDelayTime);
        }
    }

    /**
     * One-byte form for commands without a parameter, otherwise identical to the two-byte
     * overload.
     */
    public void writeMTGolfControlPoint(String inAddress, byte inCommandId, long inDelayTime) {
        BleDeviceContext device = findWithAddress(inAddress);
        if (device != null) {
            byte[] theValue = {inCommandId};
            Log.d(TAG, "writeMTGolfControlPoint inCommandId \"" + inCommandId + "\"");
            BluetoothGattCharacteristic theMTGolfControlPoint =
                    device.getMTGolfService().getCharacteristic(UUID_MT_GOLF_CONTROL_POINT);
            writeCharacteristicDelayedForMT(inAddress, theMTGolfControlPoint, theValue,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, inDelayTime);
        }
    }

    /**
     * Writes the SSID bytes, encoded in the platform default charset, to the WLAN control service
     * after the delay; an unknown address does nothing.
     */
    public void writeWLANSSID(String inAddress, String inSSID, long inDelayTime) {
        BleDeviceContext device = findWithAddress(inAddress);
        if (device != null) {
            ByteBuffer bb = ByteBuffer.wrap(inSSID.getBytes());
            bb.order(ByteOrder.LITTLE_ENDIAN);
            byte[] bytes = new byte[bb.capacity()];
            bb.get(bytes);
            Log.d(TAG, "writeWLANSSID ssid.getBytes() \"" + bytes + "\"");
            BluetoothGattCharacteristic theWlanSsid =
                    device.getMTWLanControlService().getCharacteristic(UUID_WLAN_SSID);
            writeCharacteristicDelayedForMT(inAddress, theWlanSsid, inSSID.getBytes(),
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, inDelayTime);
        }
    }

    public void writeWLANPassword(String inAddress, String inPassword, long inDelayTime) {
        BleDeviceContext device = findWithAddress(inAddress);
        if (device != null) {
            ByteBuffer bb = ByteBuffer.wrap(inPassword.getBytes());
            bb.order(ByteOrder.LITTLE_ENDIAN);
            byte[] bytes = new byte[bb.capacity()];
            bb.get(bytes);
            Log.d(TAG, "writeWLANPassword password.getBytes() \"" + bytes + "\"");
            BluetoothGattCharacteristic theWlanPassword =
                    device.getMTWLanControlService().getCharacteristic(UUID_WLAN_PASSWORD);
            // After the write call, a further 200 ms wait on the calling thread spaces this write
            // from whatever the caller sends next.
            writeCharacteristicDelayedForMT(inAddress, theWlanPassword, bytes,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, inDelayTime);
            // Write後200ms待機
            ThreadUtil.sleep(200);
        }
    }

    /**
     * Writes 7 bytes: year little-endian, then month (1 to 12), day, hour, minute and second, with
     * no UTC offset.
     */
    public void writeMTTime(String inAddress, Date inDate, long inDelayTime) {
        BleDeviceContext device = findWithAddress(inAddress);
        if (device != null) {
            Calendar theCalendar = Calendar.getInstance();
            theCalendar.setTime(inDate);
            int theYear  = theCalendar.get(Calendar.YEAR);
            int theMonth = theCalendar.get(Calendar.MONTH) + 1;
            int theDay   = theCalendar.get(Calendar.DAY_OF_MONTH);
            int theHour  = theCalendar.get(Calendar.HOUR_OF_DAY);
            int theMin   = theCalendar.get(Calendar.MINUTE);
            int theSec   = theCalendar.get(Calendar.SECOND);
            // A year value of 515 (0x0203) gives 0x03, 0x02 first; hour 14, minute 5 and second 9
            // then give 0x0E, 0x05, 0x09.
            byte[] theValue = {(byte)(theYear & 0xff), (byte)((theYear >>> 8) & 0xff),
                    (byte)(theMonth & 0xff), (byte)(theDay & 0xff), (byte)(theHour & 0xff),
                    (byte)(theMin & 0xff), (byte)(theSec & 0xff)};
            BluetoothGattCharacteristic theMTTime =
                    device.getMTInfoService().getCharacteristic(UUID_MT_TIME);
            writeCharacteristicDelayedForMT(inAddress, theMTTime, theValue,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, inDelayTime);
        }
    }

    public void writeVolumeLevel(String inAddress, MTVolume inVolume, long inDelayTime) {
        BleDeviceContext device = findWithAddress(inAddress);
        if (device != null) {
            // Only the low 8 bits of intValue are sent, so 3 gives 0x03 and 300 would give 0x2C.
            byte[] theValue = {(byte) (inVolume.intValue() & 0xFF)};
            BluetoothGattCharacteristic theVolumeLevel =
                    device.getMTInfoService().getCharacteristic(UUID_VOLUME_LEVEL);
            writeCharacteristicDelayedForMT(inAddress, theVolumeLevel, theValue,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, inDelayTime);
        }
    }

    public void writeAPO(String inAddress, APO inAPO, long inDelayTime) {
        BleDeviceContext device = findWithAddress(inAddress);
        if (device != null) {
            // Same single-byte encoding as the volume write, sent to the auto power off
            // characteristic of the info service.
            byte[] theValue = {(byte) (inAPO.intValue() & 0xFF)};
            BluetoothGattCharacteristic theMTAPO =
                    device.getMTInfoService().getCharacteristic(UUID_AUTO_POWER_OFF_TIME);
            writeCharacteristicDelayedForMT(inAddress, theMTAPO, theValue,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, inDelayTime);
        }
    }

    public void writeMTGolfConfiguration(String inAddress, boolean inLefty, long inDelayTime) {
        BleDeviceContext device = findWithAddress(inAddress);
        if (device != null) {
            // One byte: 0x01 for left-handed, 0x00 otherwise.
            byte[] theValue = new byte[1];
            if (inLefty) {
                Log.d(TAG, "writeMTGolfConfiguration Left");
                theValue[0] = 0x01;
            } else {
                Log.d(TAG, "writeMTGolfConfiguration Right");
                theValue[0] = 0x00;
            }
            BluetoothGattCharacteristic theMTGolfConfiguration =
                    device.getMTGolfService().getCharacteristic(UUID_MT_GOLF_CONFIGURATION);
            writeCharacteristicDelayedForMT(inAddress, theMTGolfConfiguration, theValue,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, inDelayTime);
        }
    }

    public void readAPO(String inAddress, long inDelayTime) {
        final String address = inAddress;
        final BleDeviceContext device = findWithAddress(inAddress);
        if (device != null) {
            final BluetoothGattCharacteristic theMTAPO = device.getMTInfoService().getCharacteristic(UUID_AUTO_POWER_OFF_TIME);
            final long delayTime = inDelayTime;
            // Unlike the camera read helper, this waits on the calling thread and then reads
            // directly, so the caller is held for the delay; a refused read becomes ACTION_ERROR,
            // and the value arrives later through onMTDataAvailable as ACTION_DID_RECEIVE_MT_APO.
            ThreadUtil.sleep(delayTime);
            if (!mBluetoothLeService.readCharacteristic(address, theMTAPO)) {
                Log.e(TAG, "Fail readCharacteristic (Service=" + theMTAPO.getService().getUuid() + ", Characteristic=" + theMTAPO.getUuid().toString() + ")");
                didReceiveError(address, theMTAPO.getService().getUuid());
            }
        }
    }

    public void readVolumeLevel(String inAddress, long inDelayTime) {
        final String address = inAddress;
        final BleDeviceContext device = findWithAddress(inAddress);
        if (device != null) {
            final BluetoothGattCharacteristic theVolumeLevel =
                    device.getMTInfoService().getCharacteristic(UUID_VOLUME_LEVEL);
            final long delayTime = inDelayTime;
            // Same blocking pattern; the value comes back as ACTION_DID_RECEIVE_MT_VOLUME_LEVEL
            // with the raw bytes.
            ThreadUtil.sleep(delayTime);
            if (!mBluetoothLeService.readCharacteristic(address, theVolumeLevel)) {
                Log.e(TAG, "Fail readCharacteristic (Service=" + theVolumeLevel.getService().getUuid() + ", Characteristic=" + theVolumeLevel.getUuid().toString() + ")");
                didReceiveError(address, theVolumeLevel.getService().getUuid());
            }
        }
    }

    public void readBatteryLevel(String inAddress, long inDelayTime) {
        final String address = inAddress;
        final BleDeviceContext device = findWithAddress(inAddress);
        if (device != null) {
            final BluetoothGattCharacteristic theMTBatteryLevel =
                    device.getMTInfoService().getCharacteristic(UUID_MT_BATTERY_LEVEL);
            final long delayTime = inDelayTime;
            // Same blocking pattern; the value comes back as ACTION_DID_RECEIVE_MT_BATTERY_LEVEL
            // with the raw bytes.
            ThreadUtil.sleep(delayTime);
            if (!mBluetoothLeService.readCharacteristic(address, theMTBatteryLevel)) {
                Log.e(TAG, "Fail readCharacteristic (Service=" + theMTBatteryLevel.getService().getUuid() + ", Characteristic=" + theMTBatteryLevel.getUuid().toString() + ")");
                didReceiveError(address, theMTBatteryLevel.getService().getUuid());
            }
        }
    }

    /**
     * Calibration status is read from the golf service, not the info service; the result arrives
     * as ACTION_DID_RECEIVE_CALIBRATION_STATUS, masked to 0 through 255.
     */
    public void readCalibrationStatus(String inAddress, long inDelayTime) {
        final String address = inAddress;
        final BleDeviceContext device = findWithAddress(inAddress);
        if (device != null) {
            final BluetoothGattCharacteristic theCarlibrationStatus =
                    device.getMTGolfService().getCharacteristic(UUID_CALIBRATION_STATUS);
            final long delayTime = inDelayTime;
            ThreadUtil.sleep(delayTime);
            if (!mBluetoothLeService.readCharacteristic(address, theCarlibrationStatus)) {
                Log.e(TAG, "Fail readCharacteristic (Service=" + theCarlibrationStatus.getService().getUuid() + ", Characteristic=" + theCarlibrationStatus.getUuid().toString() + ")");
                didReceiveError(address, theCarlibrationStatus.getService().getUuid());
            }
        }
    }

    /**
     * The firmware revision is read from the device information service and arrives as
     * ACTION_DID_RECEIVE_MT_VERSION with the raw bytes.
     */
    public void readMTVersion(String inAddress, long inDelayTime) {
        final String address = inAddress;
        final BleDeviceContext device = findWithAddress(inAddress);
        if (device != null) {
            BluetoothGattCharacteristic theMTVersion =
                    device.getMTDeviceInformationService().getCharacteristic(UUID_MT_FIRMWARE_REVISION);
            final long delayTime = inDelayTime;
            ThreadUtil.sleep(delayTime);
            if (!mBluetoothLeService.readCharacteristic(address, theMTVersion)) {
                Log.e(TAG, "Fail readCharacteristic (Service=" + theMTVersion.getService().getUuid() + ", Characteristic=" + theMTVersion.getUuid().toString() + ")");
                didReceiveError(address, theMTVersion.getService().getUuid());
            }
        }
    }

    private void setMtCharacteristicNotificationDelayed(
            String inAddress, BluetoothGattCharacteristic inCharacteristic,
            boolean inEnable, long inDelayTime) {
        if (inCharacteristic != null) {
            final String theIpAddr = inAddress;
            final BluetoothGattCharacteristic theCharacteristic = inCharacteristic;
            final boolean theEnable = inEnable;
            // Synchronous: waits, then calls the service's MT-specific enable on the calling
            // thread, without the per-call Timer used for cameras.
            ThreadUtil.sleep(inDelayTime);
            mBluetoothLeService.setMtCharacteristicNotification(
                    theIpAddr, theCharacteristic, theEnable);
        } else {
            Log.w(TAG, "setMtCharacteristicNotificationDelayed: Characteristic is null.");
        }
    }

    public void tryConnectBleForMT(String inAddress) {
        BleDeviceContext context = findWithAddress(inAddress);
        // Forces a fresh attempt: close the GATT, wait 500 ms, clear the flag so the guard passes,
        // then start the camera and MT paths for the address. The address must already have a
        // context.
        disconnectFromBleDevice(inAddress);
        ThreadUtil.sleep(500);
        context.setIsTryConnectBle(false);
        startConnectToPeripheral(inAddress);
    }

    private void writeCharacteristicDelayedForMT(String inAddress,
                                                 BluetoothGattCharacteristic inCharacteristic,
                                                 byte[] inValue, int inWriteType, long inDelayTime) {
        if (inCharacteristic != null) {
            final long delayTime = inDelayTime;
            // Blocking counterpart of writeCharacteristicDelayed: the delay is spent on the
            // calling thread, value and write type are set just before the write, and a refused
            // write becomes ACTION_ERROR.
            ThreadUtil.sleep(delayTime);
            inCharacteristic.setValue(inValue);
            inCharacteristic.setWriteType(inWriteType);
            if (!mBluetoothLeService.writeCharacteristic(inAddress, inCharacteristic)) {
                Log.e(TAG, "Fail writeCharacteristic for mt (Service=" + inCharacteristic.getService().getUuid() + ", Characteristic=" + inCharacteristic.getUuid().toString() + ")");
                didReceiveError(inAddress, inCharacteristic.getService().getUuid());
            }
        } else {
            Log.w(TAG, "writeCharacteristicDelayedForMT: Characteristic is null.");
        }
    }
}
