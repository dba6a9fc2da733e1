/*
 * Shows a modal settings dialog with three tabs (app, camera, Wi-Fi), and edits made in it are
 * kept or thrown away as a whole. Each tab click rebuilds one shared list of SettingItem rows. The
 * camera and Wi-Fi tabs then fetch the camera's current values after a short delay. On OK, the app
 * tab writes the date-sync preference and may push the phone clock to the camera. The other tabs
 * first apply geotag and location choices (Wi-Fi tab only), then merge the visible picker
 * selections over initValues and send the full set to the camera. Row buttons go through
 * nextEvent, which either forwards to the host activity or starts unpairing, SD format or
 * parameter reset. Format and reset show a processing HUD and poll with a Timer, and the companion
 * flags isShow and isErrDialog stop a second dialog or a stacked error alert.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.app.Activity
import android.app.Dialog
import android.app.FragmentManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import jp.co.dradania.exilimcore.ble.BluetoothLeClient
import jp.co.dradania.exilimcore.camera.CameraListManager
import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.camera.CameraServiceApi
import jp.co.dradania.exilimcore.camera.RemoteCaptureManager
import jp.co.dradania.exilimcore.camera.params.AutoTransferFileType
import jp.co.dradania.exilimcore.camera.params.LedSetting
import jp.co.dradania.exilimcore.camera.params.RotateLock
import jp.co.dradania.exilimcore.camera.params.TransferSize
import jp.co.dradania.exilimcore.camera.params.Volume
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask
import jp.co.dradania.exilimcore.preferences.Pref
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil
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
import jp.co.dradania.gzeye.ui.change_device.SettingListAdapter
import jp.co.dradania.gzeye.ui.common.ModalDialogFragment
import jp.co.dradania.gzeye.ui.common.PickerView
import jp.co.dradania.gzeye.ui.common.ProcessingViewFragment
import jp.co.dradania.gzeye.ui.common.SettingItem
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.util.Calendar
import java.util.TimeZone
import java.util.Timer

/**
 * 設定
 */
class SettingFragment : ModalDialogFragment(), View.OnClickListener {

    /** イベントリスナ  */
    internal var listener: OnClickedListener? = null

    /**
     * Callbacks to the host activity. onCreateDialog picks it up only if the activity implements
     * it. onDismiss fires from the fragment's onDismiss, and onResultStartActivity fires from
     * nextEvent for rows that open another screen.
     */
    interface OnClickedListener {
        fun onDismiss()

        fun onResultStartActivity(key: String)
    }

    /** カメラ喪失を受け取るBroadcastReceiver  */
    internal var cameraLostReceiver: CameraLostReceiverForFragment? = null

    /**
     * Assigned in onCreateDialog before the first createListView. pairedCameraConnected and
     * createWifiItem dereference it with !!, so neither may run earlier.
     */
    internal var app: App? = null

    /**
     * The settings list. save, checkChangeItem and setSettings read rows back through
     * getItemAtPosition and match them by key, so they do not depend on row order.
     */
    internal var listView: ListView? = null

    private var appButton: Button? = null

    private var cameraButton: Button? = null

    private var wifiButton: Button? = null

    private var okButton: ImageView? = null

    private var cameraManager: CameraManager? = null

    private var remoteCaptureManager: RemoteCaptureManager? = null

    /**
     * Resource id of the tab now shown. It is 0 until the first createListView, so the initial
     * call in onCreateDialog never takes the early return. save, locationChange, dataSyncChange
     * and setDateSync branch on it.
     */
    private var selectTab = 0

    /**
     * Captured by createWifiItem. When false, checkChangeItem ignores the auto-transfer row, and
     * setSettings sends autoTransferEnabledIndexValue instead of that row's selection.
     */
    internal var isEnabledAutoTransferEnabled: Boolean = false
    /**
     * Read by setSettings as the auto-transfer state (1 means on) when the auto-transfer row
     * cannot be edited.
     */
    internal var autoTransferEnabledIndexValue: Int = 0

    /** 設定変更前パラメータ  */
    internal var initValues: JSONObject? = null

    /** 自動日時同期の初期値 */
    internal var initDateSync: Boolean = true

    /**
     * Rows of the current tab. The adapter is built on this same list, so getCamVersion changes an
     * entry in place and only has to notify the adapter.
     */
    private var itemList = ArrayList<SettingItem>()

    /** プロセシングビュー  */
    private var processingView: ProcessingViewFragment? = null

    /** タイマー  */
    internal var timer: Timer? = null

    /** ハンドラ  */
    internal val handler = Handler()

    /**
     * The companion isShow flag makes a second show ignored while the dialog is open. dialogHeight
     * is read from the "dialogH" argument before showing, so onCreateDialog can use it as the
     * layout's bottom margin. With no arguments it falls back to 0.
     */
    override fun show(manager: FragmentManager, tag: String) {
        if (isShow) {
            return
        }
        isShow = true
        dialogHeight = arguments?.getInt("dialogH") ?: 0
        super.show(manager, tag)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity)
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_f01_01)
        dialog.setContentView(R.layout.fragment_setting)
        init(dialog)
        val settingLayout = dialog
                .findViewById<View>(R.id.settingLayout)
        setHeightBottomMargin(settingLayout, dialogHeight)
        // Must be set before createListView below, because createAppItem asks the App about
        // pairing state.
        app = App.instance(activity)
        cameraManager = CameraListManager.instance().firstCameraManager()
        remoteCaptureManager = cameraManager?.remoteCaptureManager
        // Views are bound before setOnClickListener and createListView, which both use them with
        // !!.
        listView = dialog.findViewById<View>(R.id.settingListView) as ListView
        appButton = dialog.findViewById<View>(R.id.settingApp) as Button
        cameraButton = dialog.findViewById<View>(R.id.settingCamera) as Button
        wifiButton = dialog.findViewById<View>(R.id.settingWifi) as Button
        okButton = dialog.findViewById<View>(R.id.okButton) as ImageView
        cameraLostReceiver = CameraLostReceiverForFragment(this, activity)
        cameraLostReceiver?.register(activity)

        setOnClickListener(dialog)
        // Builds the app tab first. The 500 ms date-sync post it schedules needs the dialog
        // content to exist already.
        createListView(R.id.settingApp)

        val mIsCameraPredecessor = (activity as MainActivity).mIsCameraPredecessor
        // Camera and Wi-Fi tabs are clickable only when the camera list is non-empty and the
        // activity's mIsCameraPredecessor flag is false. The app tab stays enabled.
        controlEnabled(isWiFiOn() && !mIsCameraPredecessor)

        // Safe cast: if the activity does not implement OnClickedListener, listener stays null,
        // and dismissal and nextEvent forwarding then do nothing.
        listener = activity as? OnClickedListener

        return dialog
    }

    /**
     * Connects the LocationMonitor singleton, if one exists, while the dialog is started. onStop
     * disconnects it, so connect and disconnect stay paired.
     */
    override fun onStart() {
        if (LocationMonitor.getInstance() != null) {
            LocationMonitor.getInstance()!!.connect()
        }
        super.onStart()
    }

    override fun onStop() {
        if (LocationMonitor.getInstance() != null) {
            LocationMonitor.getInstance()!!.disconnect()
        }
        super.onStop()
    }

    /**
     * Clears isShow for dismissals that go through this method. onDismiss clears it again, because
     * a dialog closed by other means only reaches onDismiss.
     */
    override fun dismiss() {
        isShow = false
        super.dismiss()
    }

    /**
     * Tells the host activity first, then clears isShow so a later show() is accepted.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        if (listener != null) {
            listener!!.onDismiss()
        }
        isShow = false
        super.onDismiss(dialog)
    }

    /**
     * Pairs with the register call in onCreateDialog. resetCamera may already have unregistered
     * the receiver earlier.
     */
    override fun onDetach() {
        super.onDetach()
        cameraLostReceiver?.unregister(activity)
    }

    /**
     * Cancel just dismisses. Picker edits live only in the list rows, so nothing is written unless
     * OK runs save first. A tab button calls createListView, which ignores a click on the tab
     * already shown.
     */
    override fun onClick(v: View?) {

        when (v!!.id) {
            R.id.cancelButton -> {
                Log.i(TAG, "cancel click")
                dismiss()
            }

            R.id.okButton -> {
                Log.i(TAG, "ok click")
                //パラメータ保存 キャンセルの場合変更を無視
                save()
                dismiss()
            }

            R.id.settingApp, R.id.settingCamera, R.id.settingWifi -> createListView(v.id)
        }
    }

    /**
     * When the user declines the location-settings request, the location picker is set back to
     * off. locationChange does that only while the Wi-Fi tab is shown. Other request codes go to
     * the superclass.
     */
    override fun onActivityResult(inRequestCode: Int, inResultCode: Int, inData: Intent?) {
        if (inRequestCode == MainActivity.REQUEST_CHECK_SETTINGS) {
            when (inResultCode) {
                Activity.RESULT_OK -> Log.d(TAG, "Location enabled by user")

                Activity.RESULT_CANCELED ->
                    //OFFにする
                    locationChange()
            }
        } else {
            super.onActivityResult(inRequestCode, inResultCode, inData)
        }
    }

    /**
     * App tab: the date-sync picker (index 0 off, 1 on) is written to AppPreferences, and choosing
     * on also sends the current time to the camera. Wi-Fi tab: geotag and location-updater state
     * are applied, then setSettings runs. Camera tab: setSettings runs directly.
     */
    internal fun save() {
        val util = SharedPreferencesUtil.instance()

        if (selectTab == R.id.settingApp) {
            for (i in 0..listView!!.count - 1) {
                val item = listView!!.getItemAtPosition(i) as SettingItem
                if (item.key == KEY_DATE_SYNC) {
                    AppPreferences.DATE_SYNC.set(if (item.selectItem == 0) false else true)
                    if (item.selectItem == 1) {
                        setDateTimeToCamera()
                    }
                }
            }
        } else {
            if (selectTab == R.id.settingWifi) {
                for (i in 0..listView!!.count - 1) {
                    val item = listView!!.getItemAtPosition(i) as SettingItem
                    if (item.key == KEY_CHANGE_AUTO_TRANSFER) {
                        // 自動転送モードはsetSettings()でカメラに送信する
                    } else if (item.key == KEY_LOCATION) {
                        // Any non-zero selection counts as embedding geotags; with the off/on
                        // picker only index 1 does.
                        util.set(Pref.EMBED_GEOTAG, item.selectItem != 0)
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
            setSettings()
        }
    }

    /**
     * Only the camera-dependent tabs are toggled; the app tab button is never disabled here.
     */
    private fun controlEnabled(isEnabled: Boolean) {
        cameraButton!!.setEnabled(isEnabled)
        wifiButton!!.setEnabled(isEnabled)
    }

    /**
     * The cancel button is looked up locally because no field keeps it.
     */
    private fun setOnClickListener(dialog: Dialog) {
        val cancelButton = dialog.findViewById<View>(R.id.cancelButton) as ImageView
        appButton!!.setOnClickListener(this)
        cameraButton!!.setOnClickListener(this)
        wifiButton!!.setOnClickListener(this)
        cancelButton.setOnClickListener(this)
        okButton!!.setOnClickListener(this)
    }

    /**
     * タブ、リストのクリック
     *
     * @param id        タブID
     * @param isRefresh リフレッシュモード
     */
    private fun createListView(id: Int, isRefresh: Boolean = false) {
        if (selectTab == id && !isRefresh) {
            return
        }

        itemList.clear()
        listView!!.adapter = null

        selectTab = id
        when (id) {
            R.id.settingApp -> {
                createAppItem()

                appButton!!.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.black))
                cameraButton!!.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorSettingTab))
                wifiButton!!.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorSettingTab))

                // The app tab passes false to the receiver's setDismiss, while the camera and
                // Wi-Fi tabs pass true.
                cameraLostReceiver?.setDismiss(false)

                //自動日時同期の保存値をピッカーに反映する
                HandlerUtil.postOnMainLooper(Runnable {
                    setDateSync()
                    initDateSync = AppPreferences.DATE_SYNC.get()
                }, 500)
            }
            R.id.settingCamera -> {
                createCameraItem()

                appButton!!.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorSettingTab))
                cameraButton!!.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.black))
                wifiButton!!.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorSettingTab))

                // Camera values are requested 100 ms after the rows are built. The version request
                // below goes out at once and fills the version row when it answers.
                HandlerUtil.postOnMainLooper(Runnable { getSettings(id) }, 100)

                getCamVersion()

                cameraLostReceiver?.setDismiss(true)
            }
            R.id.settingWifi -> {
                createWifiItem()

                appButton!!.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorSettingTab))
                cameraButton!!.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorSettingTab))
                wifiButton!!.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.black))

                HandlerUtil.postOnMainLooper(Runnable { getSettings(id) }, 100)
                cameraLostReceiver?.setDismiss(true)
            }
        }

        // The adapter wraps itemList itself. Row-button and picker-change callbacks are built by
        // helper factories that receive this fragment.
        val adapter = SettingListAdapter(activity, itemList)
        listView!!.adapter = adapter
        adapter.setOnClickedListener(createListViewOnClickedListener(this))
        adapter.setPickerViewOnSelectedItemChangedListener(createListViewOnSelectedItemChangedListener(this))
        adapter.notifyDataSetChanged()
    }


    /**
     * Puts both the auto-transfer and location rows at index 0 (off) in the row models, then
     * redraws. It casts the current adapter, so a SettingListAdapter must be attached. On tabs
     * without these keys it only refreshes.
     */
    internal fun setAutoTransferAndLocationOff() {
        val listAdapter = listView!!.adapter as SettingListAdapter
        for (i in 0..listAdapter.count - 1) {
            val settingItem = listAdapter.getItem(i) as SettingItem
            if (settingItem.key == KEY_CHANGE_AUTO_TRANSFER) {
                settingItem.selectItem = 0
            } else if (settingItem.key == KEY_LOCATION) {
                settingItem.selectItem = 0
            }
        }
        listAdapter.notifyDataSetChanged()
    }

    /**
     * Dispatches a row-button press by its key. Screen-opening keys go to the host activity, and
     * the password change also closes this dialog. If there is no listener, those keys do nothing.
     * Camera unregister shows a confirmation. Format and reset are posted to the main looper as
     * runnables.
     */
    internal fun nextEvent(key: String) {
        if (key == KEY_CAMERA_REGISTER || key == KEY_USE_POLICY || key == KEY_LICENSE_INFO || key == KEY_PRIVACY_POLICY || key == KEY_CHANGE_PASSWORD) {
            if (listener != null) {
                listener!!.onResultStartActivity(key)

                if (key == KEY_CHANGE_PASSWORD) {
                    dismiss()
                }
            }
        } else if (key == KEY_CAMERA_CANCEL) {
            unpairing(key)
        } else if (key == KEY_FORMAT) {
            HandlerUtil.postOnMainLooper(nextEventFormatRunnable(this))
        } else if (key == KEY_RESET) {
            HandlerUtil.postOnMainLooper(nextEventResetRunnable(this))
        }
    }

    /**
     * Rows appear in the order they are added. The camera-status row's key depends on pairing, so
     * nextEvent sends a press to either registration or unregistering.
     */
    private fun createAppItem() {
        var ipWiFiName = SettingItem(KEY_WIFI_CONNECT, getString(R.string.wlan_connection), getWifiNameAsSSID(), "", "")
        itemList.add(ipWiFiName)

        var ipBluetoothName = SettingItem(KEY_BLUETOOTH, getString(R.string.bluetooth_connection), getBleNameAsSSID(), "", "")
        itemList.add(ipBluetoothName)

        var ipCameraStatus = SettingItem(getCameraConnectStatusKey(), getString(R.string.camera_registration), "", "", getCameraConnectStatusName())
        itemList.add(ipCameraStatus)

        var map = LinkedHashMap<Int, String>()
        map.put(0, getString(R.string.setting_detail_off))
        map.put(1, getString(R.string.setting_detail_on))

        // The date-sync picker maps index 0 to off and 1 to on, which matches how save and
        // checkChangeItem read it.
        var ipDateSync = SettingItem(KEY_DATE_SYNC, getString(R.string.auto_date_time_sync), "", getString(R.string.setting_detail_date_sync), "", map, 1)
        itemList.add(ipDateSync)

        var ipUse = SettingItem(KEY_USE_POLICY, getString(R.string.use_policy), "", "", getButtonName(getString(R.string.setting_detail_indicate)))
        itemList.add(ipUse)

        var ipPrivacy = SettingItem(KEY_PRIVACY_POLICY, getString(R.string.privacy_policy), "", "", getButtonName(getString(R.string.setting_detail_indicate)))
        itemList.add(ipPrivacy)

        var ipLicense = SettingItem(KEY_LICENSE_INFO, getString(R.string.license_info), "", "", getButtonName(getString(R.string.setting_detail_indicate)))
        itemList.add(ipLicense)

        var ipVersion = SettingItem(KEY_APP_VERSION, getString(R.string.version), PackageInfoUtil.getVersionName(activity), "", "")
        itemList.add(ipVersion)
    }

    /**
     * Picker keys are the enum int values, so getValue turns a selected position back into the
     * value the camera expects. The version row shows "0.00" until getCamVersion succeeds.
     */
    private fun createCameraItem() {
        var map = LinkedHashMap<Int, String>()
        map.put(LedSetting.NORMAL.intValue(), getString(R.string.setting_detail_standard))
        map.put(LedSetting.BRIGHT.intValue(), getString(R.string.setting_detail_bright))
        var ipLed = SettingItem(KEY_LED, getString(R.string.camera_led_setting), "", "", "", map)
        itemList.add(ipLed)

        map = LinkedHashMap<Int, String>()
        map.put(RotateLock.OFF.intValue(), getString(R.string.setting_detail_off2))
        map.put(RotateLock.LOCK.intValue(), getString(R.string.setting_detail_lock))
        var ipRotate = SettingItem(KEY_ROTATE_LOCK, getString(R.string.rotation_lock), "", "", "", map)
        itemList.add(ipRotate)

        map = LinkedHashMap<Int, String>()
        map.put(Volume.LOW.intValue(), getString(R.string.camera_volume_low))
        map.put(Volume.HIGH.intValue(), getString(R.string.camera_volume_high))
        var ipVolume = SettingItem(KEY_CAMERA_VOLUME, getString(R.string.camera_volume), "", "", "", map)
        itemList.add(ipVolume)

        var ipFormat = SettingItem(KEY_FORMAT, getString(R.string.format), "", getString(R.string.format_summary), getButtonName(getString(R.string.setting_detail_exec)))
        itemList.add(ipFormat)

        var ipReset = SettingItem(KEY_RESET, getString(R.string.reset), "", getString(R.string.reset_summary), getButtonName(getString(R.string.setting_detail_exec)))
        itemList.add(ipReset)

        var ipCamVersion = SettingItem(KEY_CAMERA_VERSION, getString(R.string.camera_version), "0.00", "", "")
        itemList.add(ipCamVersion)
    }

    private fun createWifiItem() {
        val isConnected = pairedCameraConnected()

        // Auto-transfer can be changed only while the paired camera is connected, Wi-Fi is on and the current Wi-Fi SSID is the camera's name.
        val isEnabledAutoTransfer = isConnected && isWiFiOn() && (app!!.bleDisplayNameList?.firstOrNull() != null && app!!.bleDisplayNameList?.firstOrNull() == WiFiSwitchManager.instance().wifiSSID)
        var map = LinkedHashMap<Int, String>()
        map.put(0, getString(R.string.setting_detail_off2))
        map.put(1, getString(R.string.setting_detail_on2))
        // The auto-transfer and location rows both carry the same enabled flag computed above, and
        // the flag is stored so save and setSettings know whether the row's choice counts.
        var ipAutoTransfer = SettingItem(KEY_CHANGE_AUTO_TRANSFER, getString(R.string.change_auto_transfer_mode), "", "", "", map, 0, isEnabledAutoTransfer)
        itemList.add(ipAutoTransfer)
        isEnabledAutoTransferEnabled = isEnabledAutoTransfer

        map = LinkedHashMap<Int, String>()
        map.put(TransferSize.OFF.intValue(), getString(R.string.setting_detail_off2))
        map.put(TransferSize.SIZE_3MB.intValue(), getString(R.string.resize_when_sending_3m))
        var ipResize = SettingItem(KEY_RESIZE_SENDING, getString(R.string.resize_when_sending), "", "", "", map)
        itemList.add(ipResize)

        map = LinkedHashMap<Int, String>()
        map.put(0, getString(R.string.setting_detail_off2))
        map.put(1, getString(R.string.setting_detail_on2))
        var ipLocation = SettingItem(KEY_LOCATION, getString(R.string.location_info), "", getString(R.string.setting_detail_location), "", map, 0, isEnabledAutoTransfer)
        itemList.add(ipLocation)

        var ipChangePassword = SettingItem(KEY_CHANGE_PASSWORD, getString(R.string.change_password), "", getString(R.string.the_wireless_lan_password_can_be_changed), getButtonName(getString(R.string.setting_detail_change)))
        itemList.add(ipChangePassword)
    }

    private fun getButtonName(value: String): String {
        return "\u3010 " + value + " \u3011"
    }

    /**
     * Returns true at the first row whose selected index differs from where its starting value
     * sits in the picker. Example: the LED picker is {NORMAL, BRIGHT}; if initValues "led" holds
     * BRIGHT's value, getIndex gives 1, so a selection of 0 counts as a change. Date sync is
     * compared with the stored preference, not initValues. Only rows of the current tab are
     * checked, but those on the camera or Wi-Fi tab need initValues to be non-null.
     */
    internal fun checkChangeItem(): Boolean {
        var isChange = false

        for (i in 0..listView!!.count - 1) {
            val item = listView!!.getItemAtPosition(i) as SettingItem
            val key = item.key

            if (key == KEY_DATE_SYNC) {
                if (AppPreferences.DATE_SYNC.get() != (item.selectItem == 1)) {
                    isChange = true
                    break
                }
            } else if (key == KEY_LED) {
                if (item.selectItem != getIndex(item.picker, initValues!!.getInt("led"))) {
                    isChange = true
                    break
                }
            } else if (key == KEY_ROTATE_LOCK) {
                if (item.selectItem != getIndex(item.picker, initValues!!.getInt("rotate"))) {
                    isChange = true
                    break
                }
            } else if (key == KEY_CAMERA_VOLUME) {
                if (item.selectItem != getIndex(item.picker, initValues!!.getInt("volume"))) {
                    isChange = true
                    break
                }
            } else if (key == KEY_CHANGE_AUTO_TRANSFER) {
                if (isEnabledAutoTransferEnabled) {
                    if (item.selectItem != getIndex(item.picker, initValues!!.getInt("autoTransferEnabled"))) {
                        isChange = true
                        break
                    }
                }
            } else if (key == KEY_RESIZE_SENDING) {
                if (item.selectItem != getIndex(item.picker, initValues!!.getInt("autoTransferSize"))) {
                    isChange = true
                    break
                }
            } else if (key == KEY_LOCATION) {
                if (item.selectItem != getIndex(item.picker, initValues!!.getInt("location"))) {
                    isChange = true
                    break
                }
            }
        }
        return isChange
    }

    /**
     * カメラ登録の有無
     *
     * @return true カメラ登録あり
     */
    private fun pairedCameraExists(): Boolean {
        return if (app != null) {
            app!!.hasPairingCamera()
        } else false
    }

    /**
     * カメラ接続状態
     *
     * @return true 登録済みカメラ接続中
     */
    private fun pairedCameraConnected(): Boolean {
        val address = app!!.bleAddressList?.firstOrNull()
        return if (address != null)
            BluetoothLeClient.ConnectionState.CONNECTED == app!!.getConnectionState(address)
        else
            false
    }

    /**
     * Wi-Fi接続状態
     *
     * @return true 接続されている
     */
    private fun isWiFiOn(): Boolean {
        val mManager = CameraListManager.instance()

        return !mManager.isEmpty
    }

    private fun getWifiNameAsSSID(): String {
        var wifiName = WiFiSwitchManager.instance().wifiSSID
        // An empty SSID is shown as the not-connected text.
        if (wifiName.isEmpty()) {
            wifiName = getString(R.string.not_connectted)
        }
        return wifiName
    }

    /**
     * The name comes from the first display-name entry and is formatted into a connected or
     * not-connected string. The text for an unregistered camera is used when no pairing exists.
     */
    private fun getBleNameAsSSID(): String {
        return if (pairedCameraExists()) {
            if (pairedCameraConnected()) {
                String.format(getString(R.string.xx__connected_), app!!.bleDisplayNameList!!.first())
            } else {
                String.format(getString(R.string.xx__not_connected_), app!!.bleDisplayNameList!!.first())
            }
        } else {
            getString(R.string.setting_detail_not_regist)
        }
    }

    /**
     * Kept in step with getCameraConnectStatusName, so the row's key and its button label always
     * describe the same action.
     */
    private fun getCameraConnectStatusKey(): String {
        return if (pairedCameraExists()) {
            KEY_CAMERA_CANCEL
        } else {
            KEY_CAMERA_REGISTER
        }
    }

    private fun getCameraConnectStatusName(): String {
        return if (pairedCameraExists()) {
            getButtonName(getString(R.string.setting_detail_camera_cancel))
        } else {
            getButtonName(getString(R.string.setting_detail_camera_regist))
        }
    }

    /**
     * The positive button runs the unpairing listener built for this key. The negative button does
     * nothing.
     */
    private fun unpairing(key: String) {
        showResetPairingAlert(unpairingClickListener(this, key))
    }

    private fun showResetPairingAlert(inListener: DialogInterface.OnClickListener) {
        val mAlertDialogFragment = AlertDialogFragment.newInstance()

        mAlertDialogFragment.setTitle(R.string.unregister_camera)
        mAlertDialogFragment.setMessage(R.string.the_camera_will_be_unregistered_after_unregistering_delete_camera_wi_fi_settings_from_the_smartphone)
        mAlertDialogFragment.setPositiveButton(R.string.reset_paring)
        mAlertDialogFragment.setPositiveButtonListener(inListener)
        mAlertDialogFragment.setNegativeButton(R.string.cancel)
        mAlertDialogFragment.setNegativeButtonListener(DialogInterface.OnClickListener { _, _ -> })
        mAlertDialogFragment.showAlert(activity)
    }

    /**
     * カメラバージョン取得
     */
    private fun getCamVersion() {
        val cameraManager = CameraListManager.instance().firstCameraManager()

        cameraManager?.let {
            it.api.getCamVersion(object : JsonHttpURLConnectionTask.CompletionHandler {
                override fun onResponse(response: HttpURLConnectionResponse?, json: JSONObject?, e: Exception?) {
                    if (HttpURLConnectionResponse.isOK(response)) {
                        for (i in itemList.indices) {
                            val item = itemList[i]
                            if (item.key == KEY_CAMERA_VERSION) {
                                item.detailText = json!!.getString("resp")
                            }
                        }
                        val adapter = listView!!.adapter as SettingListAdapter
                        adapter.notifyDataSetChanged()
                    }
                }
            })
        }
    }

    /**
     * 現在時刻をカメラに設定する。
     */
    private fun setDateTimeToCamera() {
        Log.i(TAG, "setDateTimeToCamera")

        val now = StringBuilder().append("")
                .append(DateFormat.format("yyyy:MM:dd kk:mm:ss", Calendar.getInstance()))
                .toString()
        val offset = Ref.IntRef()
        offset.element = 90000

        if (cameraManager != null) {
            if (cameraManager!!.hasTimeZoneField()) {
                val timeZone = TimeZone.getDefault()
                offset.element = timeZone.rawOffset / 1000
            }
            val cameraManager = CameraListManager.instance().firstCameraManager()
            // The request goes to the first camera manager fetched again here; the field is only
            // used for the time-zone check.
            cameraManager?.let { it.api.setDateTime(now, offset.element, setDateTimeCompletionHandler(offset, now)) }
        }
    }

    /**
     * SDカードフォーマット確認アラート表示
     */
    internal fun formatSDCard() {
        AlertUtil.okCancelAlert(activity,
                R.string.format_sd_card_title,
                R.string.format_sd_card_message_2,
                R.string.ok,
                formatSDCardClickListener(this))
    }

    /**
     * SD-Card Formatを行う。
     */
    internal fun sdFormat() {
        val cameraManager = CameraListManager.instance().firstCameraManager()

        cameraManager?.let {
            it.api.sdFormat(object : JsonHttpURLConnectionTask.CompletionHandler {
                override fun onResponse(response: HttpURLConnectionResponse?, json: JSONObject?, e: Exception?) {
                    if (!HttpURLConnectionResponse.isOK(response) || !CameraServiceApi.isRespOK(json)) {
                        Log.w(TAG, "sdFormat: unknown json=$json")
                        showSdFormatErrorAlert()
                        cancelTimerAndDismissHud()
                    }
                }
            })
        }
    }

    /**
     * SDカードフォーマットエラー
     */
    internal fun showSdFormatErrorAlert() {
        // The companion isErrDialog flag allows only one error alert at a time. It is cleared in
        // dismissProcessingView.
        if (!isErrDialog) {
            isErrDialog = true
            AlertUtil.warningAlert(activity,
                    R.string.format_error_title,
                    R.string.format_error_message,
                    showSdFormatErrorClickListener(this))
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_j05_09)
        }
    }

    /**
     * SDカードフォーマットが終了しているか確認する。
     */
    internal fun confirmFinishSdFormat() {
        val cameraManager = CameraListManager.instance().firstCameraManager()

        cameraManager?.let { it.api.getSdFormat(confirmFinishSdFormatHandler(this)) }
    }

    /**
     * リセット。カメラからの「パラメータリセット実行」
     */
    internal fun resetCamera() {

        //リセット中HUD表示
        showProcessingView(R.string.fmt_reseting)
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_j01_11)

        //カメラ消失のブロードキャストを止める。
        cameraLostReceiver?.unregister(activity)

        //リセットコマンドを投げる
        paramReset()

        timer = Timer()
        timer!!.schedule(resetCameraTask(this), 250, 1000)
    }

    /**
     * パラメータリセット
     */
    private fun paramReset() {
        val cameraManager = CameraListManager.instance().firstCameraManager()

        cameraManager?.let {
            it.api.paramReset(object : JsonHttpURLConnectionTask.CompletionHandler {
                override fun onResponse(response: HttpURLConnectionResponse?, json: JSONObject?, e: Exception?) {
                    if (!HttpURLConnectionResponse.isOK(response) || !CameraServiceApi.isRespOK(json)) {
                        Log.e(TAG, "paramReset fail")
                        showParamResetErrorAlert()
                        cancelTimerAndDismissHud()
                    } else {
                        val resp = CameraServiceApi.getResp(json)
                        if (resp.isSuccess) {
                            // OK. nothing.
                        } else {
                            Log.w(TAG, "paramReset: unknown resp=$resp")
                            showParamResetErrorAlert()
                            cancelTimerAndDismissHud()
                        }
                    }
                }
            })
        }
    }

    /**
     * パラメータリセットエラー
     */
    internal fun showParamResetErrorAlert() {
        // Uses the same isErrDialog guard as the format error alert, so the two alerts can never
        // be shown at once.
        if (!isErrDialog) {
            isErrDialog = true
            AlertUtil.warningAlert(activity,
                    R.string.reset_error_title,
                    R.string.reset_error_message,
                    showParamResetErrorClickListener(this))
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_j01_12)
        }
    }

    /**
     * パラメータリセットが終了しているか確認する。
     */
    internal fun confirmFinishParamReset() {
        val cameraManager = CameraListManager.instance().firstCameraManager()

        cameraManager?.let { it.api.getParamReset(confirmFinishParamResetHandler(this)) }
    }

    /**
     * プロセシングビューを表示する。
     *
     * @param inMessageResID メッセージID
     */
    internal fun showProcessingView(inMessageResID: Int) {
        if (processingView == null) {
            processingView = ProcessingViewFragment.newInstance()
                    .setTitle(inMessageResID)
                    .show(activity)
        }
    }

    /**
     * 処理中タイマーとHUDをキャンセルする
     */
    internal fun cancelTimerAndDismissHud() {
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }

        dismissProcessingView()
    }

    /**
     * プロセシングビューを非表示する。
     */
    private fun dismissProcessingView() {
        if (processingView != null) {
            processingView?.dismiss()
            processingView = null
            isErrDialog = false
        }
    }

    /**
     * カメラから設定値取得
     */
    private fun getSettings(id: Int) {
        val cameraManager = CameraListManager.instance().firstCameraManager()

        cameraManager?.let { it.api.getSettings(getSettingsHandler(this)) }
    }

    /**
     * カメラに設定値送信
     */
    private fun setSettings() {
        Log.d(TAG, "initValues=$initValues")
        var led = LedSetting.fromInt(initValues!!.getInt("led"))
        var rotate = RotateLock.fromInt(initValues!!.getInt("rotate"))
        var volume = Volume.fromInt(initValues!!.getInt("volume"))
        var autoTransferEnabled = if (initValues!!.getInt("autoTransferEnabled") == 1) true else false
        val autoTransferFileType = AutoTransferFileType.STILL
        var autoTransferSize = TransferSize.fromInt(initValues!!.getInt("autoTransferSize"))
        var location = if (initValues!!.getInt("location") == 1) true else false

        for (i in 0..listView!!.count - 1) {
            val item = listView!!.getItemAtPosition(i) as SettingItem
            val key = item.key

            if (key == KEY_LED) {
                led = LedSetting.fromInt(getValue(item.picker, item.selectItem))
            } else if (key == KEY_ROTATE_LOCK) {
                rotate = RotateLock.fromInt(getValue(item.picker, item.selectItem))
            } else if (key == KEY_CAMERA_VOLUME) {
                volume = Volume.fromInt(getValue(item.picker, item.selectItem))
            } else if (key == KEY_CHANGE_AUTO_TRANSFER) {
                if (isEnabledAutoTransferEnabled) {
                    autoTransferEnabled = item.selectItem == 1
                } else {
                    autoTransferEnabled = autoTransferEnabledIndexValue == 1
                }
            } else if (key == KEY_RESIZE_SENDING) {
                autoTransferSize = TransferSize.fromInt(getValue(item.picker, item.selectItem))
            } else if (key == KEY_LOCATION) {
                location = item.selectItem == 1
            }
        }

        val cameraManager = CameraListManager.instance().firstCameraManager()
        cameraManager?.let { it.api.setSettings(led, rotate, volume, autoTransferEnabled, autoTransferFileType, autoTransferSize, location, setSettingsCompletionHandler) }
    }

    /**
     * PickerViewの値から保存値取得
     *
     * @param inMap PickerViewの値
     * @param inTargetIndex 選択インデックス
     * @return 保存値
     */
    private fun getValue(inMap: Map<Int, String>, inTargetIndex: Int): Int {
        var i = 0
        for ((key) in inMap) {
            if (inTargetIndex == i) {
                return key
            }
            i++
        }

        return inMap.keys.iterator().next()
    }

    /**
     * PickerViewの表示と保存値の位置を合わせる
     *
     * @param inMap PickerViewの値
     * @param inKey 保存値
     * @return PickerViewのインデックス
     */
    internal fun getIndex(inMap: Map<Int, String>, inKey: Int): Int {
        var i = 0
        for ((key) in inMap) {
            if (inKey == key) {
                return i
            }
            i++
        }
        return i
    }

    /**
     * Wi-FiのLOCATION情報OFFオプションを設定、picker更新
     */
    private fun locationChange() {
        if (selectTab == R.id.settingWifi) {
            for (i in 0..listView!!.count - 1) {
                val item = listView!!.getItemAtPosition(i) as SettingItem
                if (item.picker.size > 0) {
                    if (item.key == KEY_LOCATION) {
                        //コンポーネント取得
                        val v = listView!!.getChildAt(i - listView!!.firstVisiblePosition)
                        val pickerView = v
                                .findViewById<View>(R.id.picker) as PickerView

                        pickerView.setSelectedItem(activity, 0)
                    }
                }
            }
        }
    }

    /**
     * アプリバージョンのデータ同期OFFオプションを設定、picker更新
     */
    internal fun dataSyncChange() {

        if (selectTab == R.id.settingApp) {
            for (i in 0..listView!!.count - 1) {
                val item = listView!!.getItemAtPosition(i) as SettingItem
                if (item.picker.size > 0) {
                    if (item.key == KEY_DATE_SYNC) {
                        //コンポーネント取得
                        val v = listView!!.getChildAt(i - listView!!.firstVisiblePosition)
                        val pickerView = v.findViewById<View>(R.id.picker) as PickerView

                        pickerView.setSelectedItem(activity, 1)
                    }
                }
            }
        }
    }

    /**
     * 自動日時同期のピッカーを変更します。
     */
    private fun setDateSync() {

        if (selectTab == R.id.settingApp) {
            for (i in 0..listView!!.count - 1) {
                val item = listView!!.getItemAtPosition(i) as SettingItem
                if (item.picker.size > 0) {
                    if (item.key == KEY_DATE_SYNC) {
                        //コンポーネント取得
                        val v = listView!!.getChildAt(i - listView!!.firstVisiblePosition)
                        val pickerView = v.findViewById<View>(R.id.picker) as PickerView

                        pickerView.setSelectedItem(activity, if (AppPreferences.DATE_SYNC.get() == false)  0 else 1)
                    }
                }
            }
        }
    }

    /**
     * isShow, isErrDialog and dialogHeight live in the companion, so every instance shares them.
     */
    companion object {

        /** TAG  */
        private val TAG = "SettingFragment"

        /** Wi-Fi接続  */
        private val KEY_WIFI_CONNECT = "KEY_WIFI_CONNECT"

        /** BLUETOOTH接続  */
        private val KEY_BLUETOOTH = "KEY_BLUETOOTH"

        /** カメラ登録  */
        internal val KEY_CAMERA_REGISTER = "KEY_CAMERA_REGISTER"

        /** カメラ解除  */
        internal val KEY_CAMERA_CANCEL = "KEY_CAMERA_CANCEL"

        /** 日時自動同期  */
        private val KEY_DATE_SYNC = "KEY_DATE_SYNC"

        /** 利用方針  */
        internal val KEY_USE_POLICY = "KEY_USE_POLICY"

        /** プライバシーポリシー  */
        internal val KEY_PRIVACY_POLICY = "KEY_PRIVACY_POLICY"

        /** ライセンス情報  */
        internal val KEY_LICENSE_INFO = "KEY_LICENSE_INFO"

        /** アプリバージョン  */
        private val KEY_APP_VERSION = "KEY_APP_VERSION"

        /** イルミネーターの設定  */
        private val KEY_LED = "KEY_LED"

        /** 画面回転ロック  */
        private val KEY_ROTATE_LOCK = "KEY_ROTATE_LOCK"

        /** カメラ音量  */
        private val KEY_CAMERA_VOLUME = "KEY_CAMERA_VOLUME"

        /** フォーマット  */
        private val KEY_FORMAT = "KEY_FORMAT"

        /** リセット  */
        private val KEY_RESET = "KEY_RESET"

        /** カメラバージョン  */
        private val KEY_CAMERA_VERSION = "KEY_CAMERA_VERSION"

        /** 自動転送処理モード変更  */
        private val KEY_CHANGE_AUTO_TRANSFER = "KEY_CHANGE_AUTO_TRANSFER"

        /** 送信時の画像サイズ変更  */
        private val KEY_RESIZE_SENDING = "KEY_RESIZE_SENDING"

        /** LOCATION情報  */
        private val KEY_LOCATION = "KEY_LOCATION"

        /** パスワード変更  */
        internal val KEY_CHANGE_PASSWORD = "KEY_CHANGE_PASSWORD"

        /**
         * 設定項目ダイアログ表示中か判定します。
         */
        private var isShow = false

        /**
         * ダイアログ表示
         *
         * @param activity
         */
        fun show(activity: Activity) {
            // Creates a fresh fragment without arguments. show() therefore sets dialogHeight to 0,
            // and onCreateDialog applies a bottom margin of 0.
            val dialog = SettingFragment()
            val fm = activity.fragmentManager
            dialog.show(fm, TAG)
        }

        /** エラーダイアログ表示中  */
        private var isErrDialog = false

        /** ダイアログの高さ  */
        private var dialogHeight: Int = 0
    }
}
