/*
 * Shows the settings dialog with three tabs: app, camera and wireless LAN. Each tab rebuilds
 * `itemList` and binds a fresh `SettingListAdapter` to one `ListView`. Camera values arrive later
 * through delayed `getSettings` calls into `initValues`. `checkChangeItem` and `setSettings`
 * compare or merge the rows' picker selections against `initValues`. `save` writes app preferences
 * and then sends the combined camera settings. SD format and camera reset share one `Timer` and
 * one processing view: a command is sent, its completion is polled, and the poll stops on success
 * or error.
 */
package jp.co.dradania.gzeye.ui.setting

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import java.util.Calendar
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

import jp.co.dradania.exilimcore.ble.BluetoothLeClient
import jp.co.dradania.exilimcore.camera.CameraListManager
import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.camera.CameraServiceApi
import jp.co.dradania.exilimcore.camera.RemoteCaptureManager
import jp.co.dradania.exilimcore.camera.params.AutoTransferFileType
import jp.co.dradania.exilimcore.camera.params.LedSetting
import jp.co.dradania.exilimcore.camera.params.Resp
import jp.co.dradania.exilimcore.camera.params.RotateLock
import jp.co.dradania.exilimcore.camera.params.TransferSize
import jp.co.dradania.exilimcore.camera.params.Volume
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask
import jp.co.dradania.exilimcore.preferences.Pref
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil
import jp.co.dradania.exilimcore.runtimepermission.PermissionUtil
import jp.co.dradania.exilimcore.util.AlertDialogFragment
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.exilimcore.util.LocationMonitor
import jp.co.dradania.exilimcore.util.LocationUpdater
import jp.co.dradania.exilimcore.util.PackageInfoUtil
import jp.co.dradania.exilimcore.util.WiFiSwitchManager
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.App
import jp.co.dradania.gzeye.app.AppPreferences
import jp.co.dradania.gzeye.ui.CameraLostReceiverForFragment
import jp.co.dradania.gzeye.ui.MainActivity
import jp.co.dradania.gzeye.ui.common.ModalDialogFragment
import jp.co.dradania.gzeye.ui.common.PickerView
import jp.co.dradania.gzeye.ui.common.ProcessingViewFragment
import jp.co.dradania.gzeye.ui.common.SettingItem

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * 設定画面.
 */
class SettingFragment: ModalDialogFragment(), View.OnClickListener {
    /**
     * Callbacks to the host activity, found by a cast in `onCreateDialog`. `onDismiss` is called
     * whenever the dialog closes. `onResultStartActivity` gets one of the public row keys from
     * `nextEvent`.
     */
    interface OnClickedListener {
        fun onDismiss()
        fun onResultStartActivity(key: String)
    }

    /**
     * Everything here is shared by all instances. That includes `isShow`, `dialogHeight` and
     * `isErrDialog`, so one dialog's state carries over to the next one shown.
     */
    companion object {
        val TAG = SettingFragment::class.java.simpleName
        private val KEY_WIFI_CONNECT = "KEY_WIFI_CONNECT"
        private val KEY_BLUETOOTH = "KEY_BLUETOOTH"
        /**
         * Public keys reach the host through `onResultStartActivity`, so it can tell which screen
         * to open. The private keys are only used inside this dialog.
         */
        const val KEY_CAMERA_REGISTER = "KEY_CAMERA_REGISTER"
        const val KEY_CAMERA_CANCEL = "KEY_CAMERA_CANCEL"
        private val KEY_DATE_SYNC = "KEY_DATE_SYNC"
        const val KEY_USE_POLICY = "KEY_USE_POLICY"
        const val KEY_PRIVACY_POLICY = "KEY_PRIVACY_POLICY"
        const val KEY_LICENSE_INFO = "KEY_LICENSE_INFO"
        private val KEY_APP_VERSION = "KEY_APP_VERSION"
        private val KEY_LED = "KEY_LED"
        private val KEY_ROTATE_LOCK = "KEY_ROTATE_LOCK"
        private val KEY_CAMERA_VOLUME = "KEY_CAMERA_VOLUME"
        private val KEY_FORMAT = "KEY_FORMAT"
        private val KEY_RESET = "KEY_RESET"
        private val KEY_CAMERA_VERSION = "KEY_CAMERA_VERSION"
        private val KEY_CHANGE_AUTO_TRANSFER = "KEY_CHANGE_AUTO_TRANSFER"
        private val KEY_RESIZE_SENDING = "KEY_RESIZE_SENDING"
        private val KEY_LOCATION = "KEY_LOCATION"
        const val KEY_CHANGE_PASSWORD = "KEY_CHANGE_PASSWORD"

        /**
         * Wraps a label for use as a row button caption. For example, "Exec" becomes "【 Exec 】".
         */
        private fun getButtonName(value: String): String {
            return "【 " + value + " 】"
        }

        /**
         * Set in `show` and cleared in `dismiss` and `onDismiss`. A second `show` while a dialog
         * is open does nothing.
         */
        private var isShow = false
        /**
         * Bottom margin applied to the settings layout. Taken from the "dialogH" argument, or 0
         * when no arguments were set, as with the companion `show`.
         */
        private var dialogHeight = 0
        /**
         * Keeps format and reset error alerts from stacking. It is cleared only when
         * `dismissProcessingView` actually removes a processing view.
         */
        private var isErrDialog = false

        /**
         * 起動(表示).
         */
        fun show(activity: FragmentActivity) {
            // Creates a fresh instance with no arguments, so `dialogHeight` becomes 0 unless the
            // instance override finds the guard already set.
            val settingFragment = SettingFragment()
            val fm = activity.supportFragmentManager
            settingFragment.show(fm, TAG)
        }
    }

    internal var listener: SettingFragment.OnClickedListener? = null
    internal var app: App? = null
    private var cameraManager: CameraManager? = null
    /**
     * True only when the auto-transfer row was built enabled, meaning the connected camera's name
     * matches the current SSID. It decides whether that row's selection counts in
     * `checkChangeItem` and `setSettings`.
     */
    internal var isEnabledAutoTransferEnabled: Boolean = false
    /**
     * Auto-transfer value used by `setSettings` instead of the row when the row is disabled. A
     * value of 1 means enabled.
     */
    @JvmField
    var autoTransferEnabledIndexValue: Int = 0
    private var remoteCaptureManager: RemoteCaptureManager? = null
    /**
     * Polling timer shared by the SD format and camera reset flows. Only one of them can own it at
     * a time, and `cancelTimerAndDismissHud` clears it.
     */
    internal var timer: Timer? = null
    private var processingView: ProcessingViewFragment? = null
    /**
     * The same list instance is handed to each new adapter, so clearing and refilling it changes
     * what the adapter shows.
     */
    @JvmField
    var itemList = ArrayList<SettingItem>()
    private var wifiButton: Button? = null
    private var cameraButton: Button? = null
    private var appButton: Button? = null
    /**
     * Starts at 0, which matches no tab id. The first `createListView(R.id.settingApp)` call
     * therefore does not return early.
     */
    private var selectTab = 0
    internal var listView: ListView? = null
    private var okButton: ImageView? = null
    /**
     * Camera values keyed "led", "rotate", "volume", "autoTransferEnabled", "autoTransferSize" and
     * "location". They must be present before `save` runs on the camera or Wi-Fi tab, because
     * `checkChangeItem` and `setSettings` read them with `!!`.
     */
    @JvmField
    var initValues: JSONObject? = null
    /**
     * Its `isDismiss` flag is false on the app tab and true on the camera and Wi-Fi tabs.
     */
    internal var cameraLostReceiver: CameraLostReceiverForFragment? = null
    /**
     * Bound when the fragment is constructed. The format timer posts its completion checks through
     * it instead of running them on the timer thread.
     */
    internal val handler = Handler()
    /**
     * Last known date-sync selection. It is true while the row is ON and is used to detect an
     * ON-to-OFF change that needs a warning.
     */
    internal var initDateSync = true

    override fun show(manager: FragmentManager, tag: String?) {
        // Blocks a second show while any instance is open.
        if (isShow) {
            return
        }
        isShow = true
        val args = arguments
        dialogHeight = args?.getInt("dialogH") ?: 0

        super.show(manager, tag)
    }

    /**
     * Order matters here. The content view is set before views are looked up, and fields and click
     * listeners are wired before `createListView` builds the app tab.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity)
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_f01_01)
        dialog.setContentView(R.layout.fragment_setting)
        init(dialog)

        val settingLayout = dialog.findViewById<View>(R.id.settingLayout)
        setHeightBottomMargin(settingLayout, dialogHeight)

        app = App.instance(activity!!)
        cameraManager = CameraListManager.instance().firstCameraManager()
        remoteCaptureManager = cameraManager?.remoteCaptureManager
        listView = dialog.findViewById(R.id.settingListView)
        appButton = dialog.findViewById(R.id.settingApp)
        cameraButton = dialog.findViewById(R.id.settingCamera)
        wifiButton = dialog.findViewById(R.id.settingWifi)
        okButton = dialog.findViewById(R.id.okButton)

        // カメラ切断通知
        cameraLostReceiver = CameraLostReceiverForFragment(this, activity!!)
        cameraLostReceiver?.register(activity)

        setOnClickListener(dialog)
        // Builds the app tab first. The camera and Wi-Fi buttons may be disabled right after.
        createListView(R.id.settingApp)

        // アプリ同期→カメラ状況の制御
        val isCameraPredecessor = (activity as MainActivity).mIsCameraPredecessor
        // The camera and Wi-Fi tabs open only when a camera manager exists and the activity's
        // `mIsCameraPredecessor` flag is false. The listener is then taken from the activity, and
        // is null if the activity does not implement `OnClickedListener`.
        controlEnabled(isWiFiOn() && !isCameraPredecessor)

        // リスナーの取得
        listener = activity as? OnClickedListener

        return dialog
    }

    /**
     * Connects the location monitor while the dialog is started and disconnects it in `onStop`, so
     * the two calls stay paired.
     */
    override fun onStart() {
        LocationMonitor.getInstance()?.connect()
        super.onStart()
    }

    override fun onStop() {
        LocationMonitor.getInstance()?.disconnect()
        super.onStop()
    }

    /**
     * Clears the shared guard before closing, so a later `show` can open again.
     */
    override fun dismiss() {
        isShow = false
        super.dismiss()
    }

    /**
     * Runs for every kind of close, including back-press, so the host hears about it and the guard
     * is reset.
     */
    override fun onDismiss(dialog: DialogInterface) {
        listener?.onDismiss()
        isShow = false

        super.onDismiss(dialog)
    }

    /**
     * Releases the camera-lost receiver registered in `onCreateDialog`.
     */
    override fun onDetach() {
        super.onDetach()
        cameraLostReceiver?.unregister(activity)
    }

    /**
     * Cancel closes without saving. OK saves and then closes. The tab buttons rebuild the list for
     * that tab.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.cancelButton -> {
                Log.i(TAG, "cancel click")
                dismiss()
            }
            R.id.okButton -> {
                Log.i(TAG, "ok click")
                save()
                dismiss()
            }
            R.id.settingApp, R.id.settingCamera, R.id.settingWifi -> createListView(v.id)
        }
    }

    /**
     * For request code 1001, a cancelled result turns the location row's picker back to OFF. An OK
     * result is only logged. Other codes go to the superclass.
     */
    override fun onActivityResult(inRequestCode: Int, inResultCode: Int,
                                  inData: Intent?) {
        when (inRequestCode) {
            1001 -> when (inResultCode) {
                Activity.RESULT_OK -> // User turned ON device location.
                    Log.d(TAG, "Location enabled by user")
                Activity.RESULT_CANCELED -> // User cancelled, change OFF Location
                    locationChange()
            }
            else -> super.onActivityResult(inRequestCode, inResultCode, inData)
        }
    }

    /**
     * The app tab writes only the date-sync preference and returns. When that row is ON (1), it
     * also pushes the phone's time to the camera. The Wi-Fi tab writes the location preference and
     * then falls through to `setSettings`. The camera tab goes straight to `setSettings`.
     */
    internal fun save() {
        val prefs = SharedPreferencesUtil.instance()
        if (selectTab == R.id.settingApp) {
            for (i in 0 until listView!!.count) {
                val item = listView!!.getItemAtPosition(i) as SettingItem
                if (item.key == KEY_DATE_SYNC) {
                    AppPreferences.DATE_SYNC.set(item.selectItem != 0)
                    // 日時同期ON時はカメラに送信
                    if (item.selectItem == 1) {
                        setDateTimeToCamera()
                    }
                }
            }
            return
        } else if (selectTab == R.id.settingWifi) {
            // The loop only acts on the location row. Its selection becomes `EMBED_GEOTAG` and
            // starts or stops the location updater. `actionReflectRemoteCaptureSetting` runs once
            // per row.
            for (i in 0 until listView!!.count) {
                val item = listView!!.getItemAtPosition(i) as SettingItem
                if (item.key != KEY_CHANGE_AUTO_TRANSFER && item.key == KEY_LOCATION) {
                    prefs.set(Pref.EMBED_GEOTAG, item.selectItem != 0)
                    if (item.key == KEY_LOCATION) {
                        if (item.selectItem == 1) {
                            LocationUpdater.getInstance().start()
                        } else {
                            LocationUpdater.getInstance().stop()
                        }
                    }
                }
                remoteCaptureManager?.actionReflectRemoteCaptureSetting()
            }
        }
        // Reached from the camera and Wi-Fi tabs, and it needs `initValues` to be loaded.
        setSettings()
    }

    /**
     * カメラ状況による画面表示の可否.
     */
    private fun controlEnabled(isEnabled: Boolean) {
        // Disabling these buttons leaves only the app tab reachable.
        cameraButton!!.isEnabled = isEnabled
        wifiButton!!.isEnabled = isEnabled
    }

    /**
     * クリックイベントの登録
     */
    private fun setOnClickListener(dialog: Dialog) {
        val cancelButton = dialog.findViewById<ImageView>(R.id.cancelButton)
        appButton!!.setOnClickListener(this)
        cameraButton!!.setOnClickListener(this)
        wifiButton!!.setOnClickListener(this)

        cancelButton.setOnClickListener(this)
        okButton!!.setOnClickListener(this)
    }

    /**
     * ListView生成.
     */
    private fun createListView(id: Int, reload: Boolean = false) {
        // Reselecting the current tab is ignored unless `reload` is true.
        if (selectTab == id && !reload) {
            return
        }
        // The list and adapter are cleared before `selectTab` changes. The item builders below
        // then add to an empty list.
        itemList.clear()
        listView!!.adapter = null

        selectTab = id
        when (id) {
            R.id.settingApp -> {
                createAppItem()
                appButton!!.setBackgroundColor(ContextCompat.getColor(activity!!, android.R.color.black))
                cameraButton!!.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.colorSettingTab))
                wifiButton!!.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.colorSettingTab))
                // Marks the app tab as the one where `isDismiss` is false. The camera and Wi-Fi
                // branches set it to true.
                cameraLostReceiver?.isDismiss = false

                // Runs 500 ms later, after the new adapter is attached. It sets the date-sync
                // picker from the preference and copies that value into `initDateSync`.
                HandlerUtil.postOnMainLooper(object : Runnable {
                    override fun run() {
                        setDateSync()
                        initDateSync = AppPreferences.DATE_SYNC.get()
                    }
                }, 500L)
            }
            R.id.settingCamera -> {
                createCameraItem()
                appButton!!.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.colorSettingTab))
                cameraButton!!.setBackgroundColor(ContextCompat.getColor(activity!!, android.R.color.black))
                wifiButton!!.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.colorSettingTab))
                // Camera values are requested 100 ms later, after the adapter is in place. The
                // version request goes out right away.
                HandlerUtil.postOnMainLooper(object : Runnable {
                    override fun run() {
                        getSettings(id)
                    }
                }, 100L)
                getCamVersion()
                cameraLostReceiver?.also {
                    it.isDismiss = true
                }
            }
            R.id.settingWifi -> {
                createWifiItem()
                appButton!!.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.colorSettingTab))
                cameraButton!!.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.colorSettingTab))
                wifiButton!!.setBackgroundColor(ContextCompat.getColor(activity!!, android.R.color.black))
                HandlerUtil.postOnMainLooper(object : Runnable {
                    override fun run() {
                        getSettings(id)
                    }
                }, 100L)
                cameraLostReceiver?.also { it.isDismiss = true }
            }
        }

        // Each tab change gets a new adapter that shares `itemList`, with the button and picker
        // listeners attached.
        val adapter = SettingListAdapter(activity!!, itemList)
        listView!!.adapter = adapter
        adapter.setOnClickedListener(ButtonClickedListener())
        adapter.setPickerViewOnSelectedItemChangedListener(SelectedItemChangedListener())
        adapter.notifyDataSetChanged()
    }

    /**
     * 自動転送＆位置情報(カメラ)設定をすべてOFF
     */
    fun setAutoTransferAndLocationOff() {
        // Resets both the auto-transfer and location rows to index 0 (OFF) and redraws them. It
        // expects the current adapter to be a `SettingListAdapter`.
        val adapter = listView!!.adapter as SettingListAdapter
        for (i in 0 until adapter.count) {
            val item = adapter.getItem(i) as SettingItem
            when (item.key) {
                KEY_CHANGE_AUTO_TRANSFER, KEY_LOCATION -> {
                    item.selectItem = 0
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Routes a row button key. The policy, license, register and password keys go to the host, and
     * only the password key also closes the dialog. With no listener, those keys do nothing.
     */
    internal fun nextEvent(key: String) {
        when (key) {
            KEY_USE_POLICY,
            KEY_PRIVACY_POLICY,
            KEY_LICENSE_INFO,
            KEY_CAMERA_REGISTER,
            KEY_CHANGE_PASSWORD -> {
                listener?.run {
                    onResultStartActivity(key)
                    if (key == KEY_CHANGE_PASSWORD) {
                        dismiss()
                    }
                }
            }
            KEY_CAMERA_CANCEL -> unpairing(key)
            // Reset and format are posted to the main looper rather than run in this call.
            KEY_RESET -> HandlerUtil.postOnMainLooper(ResetCameraRunnable(this))
            KEY_FORMAT -> HandlerUtil.postOnMainLooper(FormatSdCardRunnable(this))
        }
    }

    /**
     * アプリ設定アイテム
     */
    private fun createAppItem() {
        // Row order here is the order shown on the app tab. Its rows are Wi-Fi, Bluetooth, camera
        // registration, date sync, the three document rows and the app version.
        itemList.add(SettingItem(KEY_WIFI_CONNECT,
            getString(R.string.wlan_connection),
            getWifiNameAsSSID(),
            "",
            ""))
        itemList.add(SettingItem(KEY_BLUETOOTH,
            getString(R.string.bluetooth_connection),
            getBleNameAsSSID(),
            "",
            ""))

        //カメラステータス取得
        val key = getCameraConnectStatusKey()
        // The registration row's key depends on pairing. It is `KEY_CAMERA_CANCEL` when a camera
        // is paired and `KEY_CAMERA_REGISTER` otherwise, so the same button either unpairs or
        // registers.
        itemList.add(SettingItem(key,
            getString(R.string.camera_registration),
            "",
            "",
            getCameraConnectStatusName()))

        // Picker index 0 is OFF and 1 is ON. `save` and `setDateSync` depend on this order.
        val options = linkedMapOf(0 to getString(R.string.setting_detail_off),
            1 to getString(R.string.setting_detail_on))
        itemList.add(SettingItem(KEY_DATE_SYNC,
            getString(R.string.auto_date_time_sync),
            "",
            getString(R.string.setting_detail_date_sync),
            "",
            options,
            1))

        var title = getString(R.string.use_policy)
        var detail = getString(R.string.setting_detail_indicate)
        var buttonName = getButtonName(detail)
        itemList.add(SettingItem(KEY_USE_POLICY,
            title,
            "",
            "",
            buttonName))

        title = getString(R.string.privacy_policy)
        detail = getString(R.string.setting_detail_indicate)
        buttonName = getButtonName(detail)
        itemList.add(SettingItem(KEY_PRIVACY_POLICY,
            title,
            "",
            "",
            buttonName))

        title = getString(R.string.license_info)
        detail = getString(R.string.setting_detail_indicate)
        buttonName = getButtonName(detail)
        itemList.add(SettingItem(KEY_LICENSE_INFO,
            title,
            "",
            "",
            buttonName))

        itemList.add(SettingItem(KEY_APP_VERSION,
            getString(R.string.version),
            PackageInfoUtil.getVersionName(activity as ContextWrapper),
            "",
            ""))
    }

    /**
     * カメラ設定アイテム
     */
    private fun createCameraItem() {
        // Picker map keys are the camera's integer values for each setting. `getIndex` and
        // `getValue` convert between them and the row's selected index.
        var options = linkedMapOf(
            LedSetting.NORMAL.intValue()
                to getString(R.string.setting_detail_standard),
            LedSetting.BRIGHT.intValue()
                to getString(R.string.setting_detail_bright))
        itemList.add(SettingItem(KEY_LED,
            getString(R.string.camera_led_setting),
            "",
            "",
            "",
            options))

        options = linkedMapOf(
            RotateLock.OFF.intValue()
                to getString(R.string.setting_detail_off2),
            RotateLock.LOCK.intValue()
                to getString(R.string.setting_detail_lock))
        itemList.add(SettingItem(KEY_ROTATE_LOCK,
            getString(R.string.rotation_lock),
            "",
            "",
            "",
            options))

        options = linkedMapOf(
            Volume.LOW.intValue()
                to getString(R.string.camera_volume_low),
            Volume.HIGH.intValue()
                to getString(R.string.camera_volume_high))
        itemList.add(SettingItem(KEY_CAMERA_VOLUME,
            getString(R.string.camera_volume),
            "",
            "",
            "",
            options))

        val title = getString(R.string.format)
        val detail = getString(R.string.format_summary)
        val buttonName = getButtonName(getString(R.string.setting_detail_exec))
        itemList.add(SettingItem(KEY_FORMAT,
            title,
            "",
            detail,
            buttonName))

        val reset = getString(R.string.reset)
        val resetDetail = getString(R.string.reset_summary)
        val resetButtonName = getButtonName(getString(R.string.setting_detail_exec))
        itemList.add(SettingItem(KEY_RESET,
            reset,
            "",
            resetDetail,
            resetButtonName))

        // "0.00" stays as the version text until `getCamVersion` gets an OK response.
        itemList.add(SettingItem(KEY_CAMERA_VERSION,
            getString(R.string.camera_version),
            "0.00",
            "",
            ""))
    }

    /**
     * Wifi設定アイテム
     */
    private fun createWifiItem() {
        val cameraWifiMatched: Boolean
        // True only when all of these hold: the first paired camera is BLE-connected, a camera
        // manager exists, and the first BLE display name equals the current Wi-Fi SSID. It is
        // false when the name list is null or empty.
        cameraWifiMatched = if (pairedCameraConnected() && isWiFiOn()) {
            val name = app!!.getBleDisplayNameList()?.firstOrNull()
            if (name != null) {
                name == WiFiSwitchManager.instance().wifiSSID
            } else {
                false
            }
        } else {
            false
        }

        var options = linkedMapOf(
            0 to getString(R.string.setting_detail_off2),
            1 to getString(R.string.setting_detail_on2))
        itemList.add(SettingItem(KEY_CHANGE_AUTO_TRANSFER,
            getString(R.string.change_auto_transfer_mode),
            "",
            "",
            "",
            options,
            inEnable = cameraWifiMatched))
        // Saved so that `checkChangeItem` and `setSettings` ignore the auto-transfer row while it
        // is disabled.
        isEnabledAutoTransferEnabled = cameraWifiMatched

        options = linkedMapOf(
            TransferSize.OFF.intValue()
                to getString(R.string.setting_detail_off2),
            TransferSize.SIZE_3MB.intValue()
                to getString(R.string.resize_when_sending_3m))
        itemList.add(SettingItem(KEY_RESIZE_SENDING,
            getString(R.string.resize_when_sending),
            "",
            "",
            "",
            options))

        options = linkedMapOf(
            0 to getString(R.string.setting_detail_off2),
            1 to getString(R.string.setting_detail_on2))
        itemList.add(SettingItem(KEY_LOCATION,
            getString(R.string.location_info),
            "",
            getString(R.string.setting_detail_location),
            "",
            options,
            inEnable = cameraWifiMatched))

        val password = getString(R.string.change_password)
        val passwordDetail = getString(R.string.the_wireless_lan_password_can_be_changed)
        val passwordButtonName = getButtonName(getString(R.string.setting_detail_change))
        itemList.add(SettingItem(KEY_CHANGE_PASSWORD,
            password,
            "",
            passwordDetail,
            passwordButtonName))
    }

    /**
     * Returns true at the first row whose selection differs from its loaded value. Auto-transfer
     * counts only when its row is enabled. Date sync is compared with the stored preference
     * instead of `initValues`. On the app tab only the date-sync row matches, so `initValues` is
     * not read.
     */
    internal fun checkChangeItem(): Boolean {
        var result = false
        for (i in 0 until listView!!.count) {
            val item = listView!!.getItemAtPosition(i) as SettingItem
            when (item.key) {
                KEY_LED ->
                    if (item.selectItem != getIndex(item.picker, initValues!!.getInt("led"))) {
                        result = true
                        break
                    }
                KEY_ROTATE_LOCK ->
                    if (item.selectItem != getIndex(item.picker, initValues!!.getInt("rotate"))) {
                        result = true
                        break
                    }
                KEY_CAMERA_VOLUME ->
                    if (item.selectItem != getIndex(item.picker, initValues!!.getInt("volume"))) {
                        result = true
                        break
                    }
                // While the row is disabled, a changed selection does not count as a change.
                KEY_CHANGE_AUTO_TRANSFER ->
                    if (isEnabledAutoTransferEnabled &&
                        item.selectItem != getIndex(item.picker, initValues!!.getInt("autoTransferEnabled"))
                    ) {
                        result = true
                        break
                    }
                KEY_RESIZE_SENDING ->
                    if (item.selectItem != getIndex(item.picker, initValues!!.getInt("autoTransferSize"))) {
                        result = true
                        break
                    }

                KEY_LOCATION ->
                    if (item.selectItem != getIndex(item.picker, initValues!!.getInt("location"))) {
                        result = true
                        break
                    }

                // The row index 1 means ON. For example, preference true with the row at 0 reports
                // a change.
                KEY_DATE_SYNC ->
                    if (AppPreferences.DATE_SYNC.get() != (item.selectItem == 1)) {
                        result = true
                        break
                    }
            }
        }
        return result
    }

    /**
     * カメラが登録されているか.
     * @return カメラが登録されていればtrue
     */
    private fun pairedCameraExists(): Boolean {
        // False when `app` has not been set yet.
        return app?.hasPairingCamera() ?: false
    }

    private fun pairedCameraConnected(): Boolean {
        // Looks only at the first stored BLE address. With no address, the result is false.
        return (app!!.getBleAddressList()?.firstOrNull()?.let { address ->
            app!!.getConnectionState(address) == BluetoothLeClient.ConnectionState.CONNECTED
        } ?: false)
    }

    /**
     * Wifi接続状態.
     */
    private fun isWiFiOn(): Boolean {
        // Treats a non-empty camera manager list as the Wi-Fi being on. No SSID is checked here.
        return !CameraListManager.instance().isEmpty
    }

    /**
     * Wifi接続状態を取得.
     */
    private fun getWifiNameAsSSID(): String {
        // An empty SSID shows the "not connected" text.
        var wifiName = WiFiSwitchManager.instance().wifiSSID
        if (wifiName.isEmpty()) {
            wifiName = getString(R.string.not_connectted)
        }
        return wifiName
    }

    /**
     * Bluetooth接続状態を取得.
     */
    private fun getBleNameAsSSID(): String {
        // When a camera is paired, the display name list must be non-null and non-empty, or
        // `!!`/`first()` throws. The name is formatted into the connected or not-connected string.
        if (pairedCameraExists()) {
            val isConnect = pairedCameraConnected()
            val name = app!!.getBleDisplayNameList()!!.first()
            return if (isConnect) {
                String.format(getString(R.string.xx__connected_), name)
            } else {
                String.format(getString(R.string.xx__not_connected_), name)
            }
        } else {
            return getString(R.string.setting_detail_not_regist)
        }
    }

    /**
     * カメラ接続状態から登録状態を取得.
     */
    private fun getCameraConnectStatusKey(): String {
        return if (pairedCameraExists()) {
            KEY_CAMERA_CANCEL
        } else {
            KEY_CAMERA_REGISTER
        }
    }

    /**
     * カメラ接続状態から登録状態を取得.
     */
    private fun getCameraConnectStatusName(): String {
        return if (pairedCameraExists()) {
            val detail = getString(R.string.setting_detail_camera_cancel)
            getButtonName(detail)
        } else {
            val detail = getString(R.string.setting_detail_camera_regist)
            getButtonName(detail)
        }
    }

    /**
     * カメラの解除処理
     */
    private fun unpairing(key: String) {
        // Only shows a confirmation. Unpairing runs from `UnpairingClickListener` when the
        // positive button is pressed.
        showResetPairingAlert(UnpairingClickListener(this, key))
    }

    /**
     * ペアリング解除アラート表示してユーザによるペアリング解除を促す
     */
    private fun showResetPairingAlert(inListener: DialogInterface.OnClickListener) {
        // Cancel goes to `ResetPairingAlertListener`. The positive button gets the listener passed
        // in.
        val fragment = AlertDialogFragment.newInstance().apply {
            setTitle(R.string.unregister_camera)
            setMessage(
                R.string.the_camera_will_be_unregistered_after_unregistering_delete_camera_wi_fi_settings_from_the_smartphone)
            setPositiveButton(R.string.reset_paring)
            setPositiveButtonListener(inListener)
            setNegativeButton(R.string.cancel)
            setNegativeButtonListener(ResetPairingAlertListener)
        }
        fragment.showAlert(activity!!)
    }

    /**
     * カメラのversion取得する
     */
    private fun getCamVersion() {
        // Does nothing when no camera manager exists. A non-OK response leaves the version row
        // unchanged.
        CameraListManager.instance().firstCameraManager()?.api?.getCamVersion(
            JsonHttpURLConnectionTask.CompletionHandler { response: HttpURLConnectionResponse, json: JSONObject, e: Exception? ->
                if (HttpURLConnectionResponse.isOK(response)) {
                    for (i in itemList.indices) {
                        val item = itemList[i]
                        if (item.key == KEY_CAMERA_VERSION) {
                            // The version row's detail text is replaced with the JSON "resp"
                            // string, and then the whole list is redrawn.
                            val status = json.getString("resp")
                            item.detailText = status
                        }
                    }
                    val adapter = listView!!.adapter as SettingListAdapter
                    adapter.notifyDataSetChanged()
                }
            })
    }

    /**
     * Sends the current local time as "yyyy:MM:dd …" text together with a time-zone value to the
     * first camera.
     */
    private fun setDateTimeToCamera() {
        Log.i(TAG, "setDateTimeToCamera")
        val currTime = "" +
            DateFormat.format("yyyy:MM:dd kk:mm:ss", Calendar.getInstance())
        // The value is held in an `IntRef`, so the completion handler gets the same holder that
        // was sent.
        val timeZone = Ref.IntRef()
        timeZone.element = 90000
        cameraManager?.also { camera ->
            if (camera.hasTimeZoneField()) {
                val tz = TimeZone.getDefault()
                // Only for cameras that report a time-zone field, the default is replaced by the
                // raw UTC offset in seconds. For example, +9 hours is 32,400,000 ms, giving 32400.
                // `rawOffset` ignores daylight saving.
                timeZone.element = tz.rawOffset / 1000
            }
            CameraListManager.instance().firstCameraManager()?.also { api ->
                api.api.setDateTime(
                    currTime, timeZone.element, SetDateTimeCompletionHandler(timeZone, currTime))
            }
        }
    }

    /**
     * 媒体フォーマットの確認とSDフォーマット
     */
    internal fun formatSDCard() {
        // Asks for confirmation first. The format itself starts in `FormatClickListener` when OK
        // is pressed.
        AlertUtil.okCancelAlert(activity,
            R.string.format_sd_card_title,
            R.string.format_sd_card_message_2,
            R.string.ok,
            FormatClickListener())
    }

    /**
     * 媒体フォーマット
     */
    internal fun sdFormat() {
        CameraListManager.instance().firstCameraManager()?.also { api ->
            api.api.sdFormat { response, json, _ ->
                if (!HttpURLConnectionResponse.isOK(response) || !CameraServiceApi.isRespOK(json)) {
                    // A failed HTTP response or a non-OK "resp" ends the flow here. The error
                    // alert is shown and the polling timer and processing view are cleared.
                    Log.w(TAG, "sdFormat: unknown json=$json")
                    showSdFormatErrorAlert()
                    cancelTimerAndDismissHud()
                }
            }
        }
    }

    /**
     * エラーアラート表示
     */
    internal fun showSdFormatErrorAlert() {
        // A second error during the same run is ignored until `dismissProcessingView` resets the
        // flag.
        if (!isErrDialog) {
            isErrDialog = true
            AlertUtil.warningAlert(activity, R.string.format_error_title,
                R.string.format_error_message,
                SdFormatErrorAlertListener(this))
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_j05_09)
        }
    }

    /**
     * 媒体フォーマットの終了確認
     */
    internal fun confirmFinishSdFormat() {
        CameraListManager.instance().firstCameraManager()?.also { api ->
            api.api.getSdFormat(SdFormatCompletionHandler())
        }
    }

    /**
     * カメラリセット指示
     */
    internal fun resetCamera() {
        // Shows the processing view and unregisters the camera-lost receiver before the reset
        // command is sent. The polling timer starts after the command is issued.
        showProcessingView(R.string.fmt_reseting)
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_j01_11)
        cameraLostReceiver?.also { it.unregister(activity) }
        paramReset()
        timer = Timer()
        // The first run is at 250 ms, then every 1000 ms, until `cancelTimerAndDismissHud` cancels
        // the timer.
        timer!!.schedule(ResetCameraTimerTask(this), 250, 1000)
    }

    /**
     * リセットコマンド発行
     */
    private fun paramReset() {
        // An OK HTTP reply with an OK JSON whose "resp" is not a success is treated the same as a
        // failed request. Both show the error alert and stop polling.
        CameraListManager.instance().firstCameraManager()?.also { api ->
            api.api.paramReset { response: HttpURLConnectionResponse, json: JSONObject, e: Exception? ->
                if (HttpURLConnectionResponse.isOK(response)
                    && CameraServiceApi.isRespOK(json)
                ) {
                    val resp = CameraServiceApi.getResp(json)
                    if (!resp.isSuccess) {
                        Log.w(TAG, "paramReset: unknown resp=$resp")
                        showParamResetErrorAlert()
                        cancelTimerAndDismissHud()
                    }
                } else {
                    Log.e(TAG, "paramReset fail")
                    showParamResetErrorAlert()
                    cancelTimerAndDismissHud()
                }
            }
        }
    }

    /**
     * カメラリセットエラー表示
     */
    internal fun showParamResetErrorAlert() {
        // Guarded by the same shared flag as the format error alert, so only one error alert shows
        // per run.
        if (!isErrDialog) {
            isErrDialog = true
            AlertUtil.warningAlert(activity, R.string.reset_error_title,
                R.string.reset_error_message,
                ParamResetErrorAlertListener(this))
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_j01_12)
        }
    }

    /**
     * リセットコマンド結果確認
     */
    internal fun confirmFinishParamReset() {
        // Asks the camera for the reset status. `ParamResetCompletionHandler` decides whether to
        // keep polling.
        CameraListManager.instance().firstCameraManager()?.also { api ->
            api.api.getParamReset(ParamResetCompletionHandler())
        }
    }

    /**
     * スレッド待ち中のビュー表示
     */
    internal fun showProcessingView(inMessageResID: Int) {
        // At most one processing view at a time. A second call keeps the existing view and its
        // title.
        if (processingView == null) {
            processingView = ProcessingViewFragment.newInstance().setTitle(inMessageResID)
                .show(activity!!)
        }
    }

    /**
     * スレッド待ちビュー非表示
     */
    internal fun cancelTimerAndDismissHud() {
        // Repeated calls are harmless here. A second call finds both the timer and the view null
        // and does nothing.
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
        dismissProcessingView()
    }

    private fun dismissProcessingView() {
        if (processingView != null) {
            processingView!!.dismiss()
            processingView = null
            // The error flag resets only when a view was actually dismissed.
            isErrDialog = false
        }
    }

    /**
     * カメラの設定を取得する
     */
    private fun getSettings(id: Int) {
        // The id argument is not used. Which tab's rows get the values is decided by
        // `GetSettingsCompletionHandler`.
        CameraListManager.instance().firstCameraManager()?.also { api ->
            api.api.getSettings(GetSettingsCompletionHandler(this))
        }
    }

    /**
     * カメラの設定を行う.
     */
    private fun setSettings() {
        Log.d(TAG, "initValues=$initValues")
        // Starts from the loaded camera values, and only rows present on the current tab override
        // them. On the camera tab, for example, auto-transfer, size and location keep their
        // `initValues` values.
        var led = LedSetting.fromInt(initValues!!.getInt("led"))
        var rotate = RotateLock.fromInt(initValues!!.getInt("rotate"))
        var volume = Volume.fromInt(initValues!!.getInt("volume"))
        var autoTransferEnabled = initValues!!.getInt("autoTransferEnabled") == 1
        val autoTransferType = AutoTransferFileType.STILL
        var autoTransferSize =
            TransferSize.fromInt(initValues!!.getInt("autoTransferSize"))
        var location = initValues!!.getInt("location") == 1
        for (i in 0 until listView!!.count) {
            val item = listView!!.getItemAtPosition(i) as SettingItem
            when (item.key) {
                KEY_LED ->
                    led = LedSetting.fromInt(getValue(item.picker, item.selectItem))
                KEY_ROTATE_LOCK ->
                    rotate = RotateLock.fromInt(getValue(item.picker, item.selectItem))
                KEY_CAMERA_VOLUME ->
                    volume = Volume.fromInt(getValue(item.picker, item.selectItem))
                // A disabled auto-transfer row falls back to `autoTransferEnabledIndexValue`.
                KEY_CHANGE_AUTO_TRANSFER ->
                    autoTransferEnabled = if (isEnabledAutoTransferEnabled) {
                        item.selectItem == 1
                    } else {
                        autoTransferEnabledIndexValue == 1
                    }
                KEY_RESIZE_SENDING ->
                    autoTransferSize = TransferSize.fromInt(getValue(item.picker, item.selectItem))
                KEY_LOCATION ->
                    location = item.selectItem == 1

            }
        }
        // All seven values go in one request. The transfer type is always `STILL`.
        CameraListManager.instance().firstCameraManager()?.also { api ->
            api.api.setSettings(led, rotate, volume,
                autoTransferEnabled, autoTransferType, autoTransferSize, location,
                SetSettingsCompletionHandler)
        }
    }

    /**
     * Converts a value to its position in the map's order. For {0→Off, 3→3MB}, a value of 3 gives
     * 1. A value not in the map gives the map size, here 2.
     */
    internal fun getIndex(inMap: Map<Int, String>, inKey: Int): Int {
        var index = 0
        for ((key) in inMap) {
            if (inKey == key) {
                break
            }
            index++
        }
        return index
    }

    /**
     * Converts a position back to its value. For {0→Off, 3→3MB}, index 1 gives 3.
     */
    private fun getValue(inMap: Map<Int, String>, inTargetIndex: Int): Int {
        var index = 0
        for ((key) in inMap) {
            if (inTargetIndex == index) {
                return key
            }
            index++
        }
        // An index past the end falls back to the first key. An empty map throws here.
        return inMap.keys.first()
    }

    /**
     * The view of the row at an adapter position. ListView only holds views for visible rows, so
     * the position is turned into a child index by subtracting firstVisiblePosition. Example: row 5
     * with the first visible row 3 is child 2. A row off screen gets a row view from the adapter,
     * which stores the selection in its item.
     */
    internal fun rowView(position: Int): View =
        listView!!.getChildAt(position - listView!!.firstVisiblePosition) ?: listView!!.adapter.getView(position, null, listView!!)

    /**
     * 位置情報状態をOFFに切り替える
     */
    private fun locationChange() {
        // Only acts while the Wi-Fi tab is shown. It moves the location picker to index 0 on the
        // row's view.
        if (selectTab == R.id.settingWifi) {
            for (i in 0 until listView!!.count) {
                val item = listView!!.getItemAtPosition(i) as SettingItem
                if (item.picker.isNotEmpty()) {
                    if (item.key == KEY_LOCATION) {
                        val picker: PickerView = rowView(i).findViewById(R.id.picker)
                        picker.setSelectedItem(activity!!, 0)
                    }
                }
            }
        }
    }

    /**
     * データ同期をオンに切り替える(ユーザ操作：設定→アプリ)
     */
    internal fun dataSyncChange() {
        // Only acts on the app tab. It moves the date-sync picker back to index 1 (ON) when the
        // OFF warning is cancelled.
        if (selectTab == R.id.settingApp) {
            for (i in 0 until listView!!.count) {
                val item = listView!!.getItemAtPosition(i) as SettingItem
                if (item.picker.isNotEmpty()) {
                    if (item.key == KEY_DATE_SYNC) {
                        val picker: PickerView = rowView(i).findViewById(R.id.picker)
                        picker.setSelectedItem(activity!!, 1)
                    }
                }
            }
        }
    }

    /**
     * 日時同期の設定値を設定する
     */
    private fun setDateSync() {
        // Sets the date-sync picker from the stored preference: 1 for true and 0 for false.
        if (selectTab == R.id.settingApp) {
            for (i in 0 until listView!!.count) {
                val item = listView!!.getItemAtPosition(i) as SettingItem
                if (item.picker.isNotEmpty()) {
                    if (item.key == KEY_DATE_SYNC) {
                        val picker: PickerView = rowView(i).findViewById(R.id.picker)
                        picker.setSelectedItem(activity!!, if (AppPreferences.DATE_SYNC.get()) 1 else 0)
                    }
                }
            }
        }
    }

	/**
	 * Row buttons that leave the dialog or change the camera first check for unsaved changes. If
	 * there are changes, it offers Apply (save, then proceed), Discard (proceed without saving) or
	 * Cancel (nothing). The literal keys match the companion constants.
	 */
	private inner class ButtonClickedListener : SettingListAdapter.OnClickedListener {
		override fun onButtonClicked(key: String) {
			Log.i(TAG, "onButtonClicked click key=$key")
			//一部のリストを押下する場合は設定値の反映 or 破棄を確認する
			if (key in arrayOf(
					"KEY_CAMERA_REGISTER",
					"KEY_CAMERA_CANCEL",
					"KEY_FORMAT",
					"KEY_RESET",
					"KEY_CHANGE_PASSWORD")
					&& checkChangeItem()) {
				val fragment = AlertDialogFragment.newInstance()
				fragment.setMessage(R.string.do_you_want_to_apply_or_discard_setting_changes_you_have_made_up_to_this_point)
				fragment.setPositiveButton(R.string.apply)
				fragment.setPositiveButtonListener { _, _ ->
					save()
					nextEvent(key) }
				fragment.setNegativeButton(R.string.discard)
				fragment.setNegativeButtonListener { _, _ -> nextEvent(key) }
				fragment.setNeutralButton(R.string.cancel)
				fragment.setNeutralButtonListener { _, _ -> } // cancel
				fragment.showAlert(activity!!)
			} else {
				nextEvent(key)
			}
		}
	}

	/**
	 * Reacts to picker changes. Turning auto-transfer or location ON asks for coarse location
	 * permission. Turning date sync OFF from ON shows a warning.
	 */
	private inner class SelectedItemChangedListener : SettingListAdapter.OnSelectedItemChangedListener {
		override fun onSelectedItemChanged(item: SettingItem) {
			Log.i(TAG, "onSelectedItemChanged key=" + item.key)
			if (item.key == "KEY_CHANGE_AUTO_TRANSFER" || item.key == "KEY_LOCATION") {
				if (item.selectItem == 1) { // ON
					val activity = activity

					// With no activity, or one that does not support `PermissionUtil` requests, no
					// permission check is made.
					if (activity != null && activity is PermissionUtil.ActivityWithPermissionUtil) {
						// 権限チェック
						activity.requestPermissionAndRun(Manifest.permission.ACCESS_COARSE_LOCATION, object : PermissionUtil.PermissionRequestListener {
							override fun onReceiveResult(requestedPermissions: List<PermissionUtil.RequestedPermission?>?) {
								val requestedPermission = requestedPermissions?.firstOrNull()
								// Returns when there is no result, and then nothing changes.
								when (requestedPermission?.result ?: return) {
									PermissionUtil.RequestPermissionResult.REQUESTED_AND_GRANTED,
									PermissionUtil.RequestPermissionResult.ALREADY_GRANTED -> {
										// 何もしない
									}
									// After a refused permission, both the auto-transfer and
									// location rows go back to OFF, not only the row that was
									// changed.
									PermissionUtil.RequestPermissionResult.REQUESTED_AND_DENIED,
									PermissionUtil.RequestPermissionResult.REQUESTED_AND_NOT_REREQUESTABLE -> {
										setAutoTransferAndLocationOff()
									}
									// After the OFF reset, an alert offers the OS settings screen,
									// because the permission can't be requested from the app.
									PermissionUtil.RequestPermissionResult.NOT_REQUESTABLE -> {
										setAutoTransferAndLocationOff()
										// 許可されていないので OS 設定を促す
										val fragment = AlertDialogFragment.newInstance()
										fragment.setTitle(R.string.location_services_are_not_enabled)
										fragment.setMessage(R.string.this_app_is_not_allowed_to_use_location_services_enable_location_services)
										fragment.setPositiveButton(R.string.allow)
										fragment.setNegativeButton(R.string.cancel)
										fragment.setPositiveButtonListener { _, _ ->
											PermissionUtil.startOsSettingsActivity(this@SettingFragment.activity)
										}
										fragment.showAlert(this@SettingFragment.activity!!)
									}
									else -> {
									}
								}
							}
						})
					}
				}
			} else if (item.key == "KEY_DATE_SYNC") {
				// Warns only on a change from ON to OFF. For example, ON→OFF warns, but OFF→OFF
				// after a picker refresh does not. Cancel flips the picker back to ON.
				if (item.selectItem == 0 && initDateSync){
					val fragment = AlertDialogFragment.newInstance()
					fragment.setTitle(R.string.alert)
					fragment.setMessage(R.string.camera_date_and_time_settings_are_not_synchronized_while_this_feature_is_turned_off_camera_date_and_time_settings_must_be_correct_to_enable_correct_recorded_image_storage_by_date_and_time)
					fragment.setPositiveButton(R.string.ok)
					fragment.setNegativeButton(R.string.cancel)
					fragment.setNegativeButtonListener { _: DialogInterface?, _: Int ->
						dataSyncChange()
					}
					fragment.showAlert(activity!!)
				}

				// Records the new selection, so the next OFF selection warns only if this one was
				// ON.
				if(item.selectItem == 1){
					initDateSync = true
				} else {
					initDateSync = false
				}

			}
		}
	}

	//region フォーマット関連

	internal inner class ParamResetCompletionHandler :
		JsonHttpURLConnectionTask.CompletionHandler {
		/**
		 * `Resp.IN_PROGRESS` leaves the timer running for the next poll. Success stops polling and
		 * closes the dialog. Any other resp, or a failed request, shows the reset error and stops.
		 */
		override fun onResponse(response: HttpURLConnectionResponse?, jsonObject: JSONObject?, e: Exception?) {
			if (HttpURLConnectionResponse.isOK(response)) {
				val resp = CameraServiceApi.getResp(jsonObject)
				if (resp.isSuccess()) {
					cancelTimerAndDismissHud()
					// The dismiss is posted to the main looper, so it runs after this callback
					// returns.
					HandlerUtil.postOnMainLooper(Runnable { dismiss() })
				} else if (resp !== Resp.IN_PROGRESS) {
					Log.w(TAG, "getParamReset: unknown resp=$resp")
					showParamResetErrorAlert()
					cancelTimerAndDismissHud()
				}
			} else {
				Log.e(TAG, "getParamReset fail")
				showParamResetErrorAlert()
				cancelTimerAndDismissHud()
			}
		}
	}

	/**
	 * Starts the SD format. It shows the processing view, stops camera-lost detection, sends the
	 * format command and then starts polling.
	 */
	private inner class FormatClickListener : DialogInterface.OnClickListener {
		override fun onClick(di: DialogInterface, i: Int) {
			showProcessingView(R.string.fmt_formating)
			GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_j01_08)

			// SDフォーマット実行中はカメラ接続断の検出を停止
			cameraLostReceiver?.unregister(activity)
			sdFormat()
			// The timer thread only posts to `handler`. The completion check runs on that
			// handler's looper.
			timer = Timer()
			timer!!.schedule(object : TimerTask() {
				override fun run() {
					handler.post { confirmFinishSdFormat() }

				}
			}, 250, 1000) // 250ms後に開始し1000ms間隔で繰り返す
		}
	}

	internal inner class SdFormatCompletionHandler :
		JsonHttpURLConnectionTask.CompletionHandler {
		/**
		 * Same outcome rules as the reset handler. In-progress keeps polling, success closes the
		 * dialog, and anything else shows the format error.
		 */
		override fun onResponse(response: HttpURLConnectionResponse?, jsonObject: JSONObject?, e: Exception?) {
			if (HttpURLConnectionResponse.isOK(response)) {
				val resp = CameraServiceApi.getResp(jsonObject)
				if (resp.isSuccess()) {
					cancelTimerAndDismissHud()
					// After a successful format, polling stops and the whole settings dialog
					// closes.
					HandlerUtil.postOnMainLooper(Runnable { dismiss() })
				} else if (resp !== Resp.IN_PROGRESS) {
					Log.w(TAG, "getSdFormat: unknown resp=$resp")
					showSdFormatErrorAlert()
					cancelTimerAndDismissHud()
				}
			} else {
				Log.e(TAG, "getSdFormat fail")
				showSdFormatErrorAlert()
				cancelTimerAndDismissHud()
			}
		}
	}
	//endregion
}
