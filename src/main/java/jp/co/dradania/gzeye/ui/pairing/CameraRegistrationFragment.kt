/*
 * Shows a modal list of nearby cameras found by a BLE scan and guides the user through registering
 * one. Scan results and connection events arrive as broadcasts. Two inner receivers, registered in
 * onResume and unregistered in onPause, post most of them to the main looper, where they refill
 * the list adapter or move the flow forward. Tapping a row stops the scan, shows a connecting
 * spinner, unpairs every stored address and starts a connection. The SSID broadcast then leads to
 * an optional time-sync step and a completion alert. Each path ends in dismissWithResult, which
 * reports the outcome to the handler given to show before the dialog closes.
 */
package jp.co.dradania.gzeye.ui.pairing

import android.app.Dialog
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import java.util.Arrays

import jp.co.dradania.exilimcore.ble.BleDevice
import jp.co.dradania.exilimcore.ble.BleScanClient
import jp.co.dradania.exilimcore.ble.PeripheralInfo
import jp.co.dradania.exilimcore.ble.service.BleScanService
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.util.AlertUtil
import jp.co.dradania.exilimcore.util.BleUtil
import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.exilimcore.util.ProgressDialogFragment
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.app.App
import jp.co.dradania.gzeye.app.AppPreferences
import jp.co.dradania.gzeye.ui.common.ModalDialogFragment

class CameraRegistrationFragment : ModalDialogFragment(), AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Outcome handed to the DismissHandler once per dismissWithResult call.
     */
    enum class Result {
        SUCCEED, //カメラ登録成功
        CANCEL, //キャンセルボタンを押して中断した
        ERROR //エラーで中断した
    }

    /**
     * Callback stored by the companion show; it is invoked just before the dialog is dismissed.
     */
    interface DismissHandler {
        fun onDismiss(result: Result)
    }

    private val connectionReceiver = BleConnectionReceiver()
    private var listView: ListView? = null
    private var bleDevicesAdapter: BleDevicesAdapter? = null
    /**
     * Last scan array as received, before camera filtering, kept so identical scan broadcasts do
     * not rebuild the list.
     */
    private var prevDeviceArray: Array<BleDevice>? = null
    private var dismissBlock: DismissHandler? = null
    /**
     * Set when the SSID broadcast arrives and read later by onDidWriteTimeInformation for the
     * pairing analytics event.
     */
    private var camSsid: String? = null
    /**
     * Row index of the last tap; the connecting spinner's cancel listener reads it to find which
     * device to stop.
     */
    private var selectPosition = 0
    /**
     * Assigned in onCreateDialog; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var app: App

    private val scanReceiver = BleScanReceiver()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The fragment must be attached here, since activity is force-unwrapped.
        app = App.instance(activity!!)
        dialog.setContentView(R.layout.fragment_camera_registration)

        val layout = dialog.findViewById<View>(R.id.layout)
        setBottomMargin(layout)
        init(dialog)

        // Starts empty and is filled only by onDidDetectDevices.
        bleDevicesAdapter = BleDevicesAdapter(activity!!, R.layout.item_ble_device, ArrayList<BleDevice>())
        dialog.findViewById<View>(R.id.cancelButton).setOnClickListener(this)
        dialog.findViewById<View>(R.id.okButton).setOnClickListener(this)
        listView = dialog.findViewById<View>(R.id.listView) as ListView
        if(listView!=null) {
            listView!!.adapter =bleDevicesAdapter
        }
        if(listView!=null) {
            listView!!.onItemClickListener = this
        }

        return dialog
    }

    override fun onResume() {
        super.onResume()

        Log.i(TAG, "onResume")

        // Both receivers are registered before the scan starts, so broadcasts from the new scan
        // already have a listener.
        scanReceiver.registerFormal(activity)

        connectionReceiver.register(activity)

        if (BleUtil.isAvalableWithOSVersion() && BleUtil.isAvalableWithHardware(activity)) {
            startOrStopScan(true)
        }

        // With Bluetooth off, the alert offers to enable it, and any progress dialog still open is
        // closed.
        if (!isBleOn) {
            showBleOffAlert()
            dismissConnectingHud()

        }
    }

    /**
     * Mirrors onResume: the scan stops and both receivers are unregistered, so no broadcast
     * reaches the fragment while it is paused.
     */
    override fun onPause() {
        Log.i(TAG, "onPause")
        if (BleUtil.isAvalableWithOSVersion() && BleUtil.isAvalableWithHardware(activity)) {
            startOrStopScan(false)
        }
        scanReceiver.unregisterFormal(activity)
        connectionReceiver.unregister(activity)
        super.onPause()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Clears the static flag so the companion show can open a new instance.
        isShow = false
        super.onDismiss(dialog)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cancelButton -> dismissWithResult(Result.CANCEL)

            // The OK button restarts the scan rather than confirming a choice.
            R.id.okButton -> touchedReScan()
        }
    }

    /**
     * The address passed on is the first stored BLE address whenever the display-name list has at
     * least one entry, whatever row was tapped; otherwise it is null.
     */
    override fun onItemClick(inParent: AdapterView<*>?, inView: View?, inPosition: Int, inId: Long) {
        selectPosition = inPosition
        var address: String? = null
        if (app.getBleDisplayNameList()!!.size>= 1) {
            address = app.getBleAddressList()?.get(0)
        }
        didSelectBleDevice(inParent, inPosition, address)
    }

    // #pragma mark - Private, UI Callback

    private fun touchedReScan() {
        if (isBleOn) {
            startOrStopScan(true)
        } else {
            showBleOffAlert()
        }
    }

    /**
     * Does nothing when BleScanClient.instance() returns null.
     */
    private fun startOrStopScan(inStart: Boolean) {
        if ( BleScanClient.instance()!=null) {
            if (inStart) {
                 BleScanClient.instance()!!.start()
            } else {
                 BleScanClient.instance()!!.stop()
            }
        }
    }

    private val isBleOn: Boolean
        get() = BleUtil.isOn(activity)

    /**
     * Sends analytics screens only until registration is marked complete. It stops the scan, drops
     * every stored pairing and then connects. The outcome comes back through BleConnectionReceiver
     * as an SSID, error or disconnect broadcast.
     */
    private fun didSelectBleDevice(inParent: AdapterView<*>?, inPosition: Int, inAddress: String?) {
        if (!AppPreferences.CAMERA_REGISTRATION_COMPLETED.get()) {
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_i01_01)
        }

        val adapter = inParent?.adapter as BleDevicesAdapter
        val bleDevice = adapter.getItem(inPosition) ?: return
        // A nameless device gets the Bluetooth-off alert instead of a connection attempt.
        if (bleDevice.device.name == null) {
            showBleOffAlert()
            return
        }

        startOrStopScan(false)
        presentConnectingHud(bleDevice.device.name)

        val addresses = app.getBleAddressList()
        if (addresses != null) {
            for (address in addresses) {
                app.unpairg(address)
            }
        }

        app.connectToBleDevice(bleDevice, inAddress, true)

        if (!AppPreferences.CAMERA_REGISTRATION_COMPLETED.get()) {
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_i01_02)
        }
    }

    // #pragma mark - Private, 接続 Callback

    fun onReceiveSsidAndPassword(address: String?, ssid: String?) {

        // Runs on the main looper after the SSID broadcast; the spinner closes before the success
        // alert appears.
        camSsid = ssid

        dismissConnectingHud()

        val message = String.format(getString(R.string.fmt_message_bluetooth_connection_successful_short), camSsid)
        // After the user confirms, time writing is skipped only when DATE_SYNC is false and
        // FIRST_DATE_SYNC is true, and the flow goes straight to completion. For example,
        // DATE_SYNC=false with FIRST_DATE_SYNC=false still writes the time once and then sets the
        // first-sync flag. In the writing branch, completion arrives later through the
        // WRITE_TIMEINFORMATION broadcast.
        AlertUtil.warningAlert(activity, "", message, { _, _ ->
            if (!AppPreferences.DATE_SYNC.get() && AppPreferences.FIRST_DATE_SYNC.get()) {
                HandlerUtil.postOnMainLooper(Runnable { onDidWriteTimeInformation(address) })

            } else {
                presentSyncDateHud()
                app.writeTimeInformation(address)
                AppPreferences.FIRST_DATE_SYNC.set(true)
            }

        })

    }

    /**
     * Reached either from that broadcast or directly when time sync is skipped. The pairing count
     * is read, raised by one, stored and logged; for example, 3 becomes 4.
     */
    fun onDidWriteTimeInformation(address: String?) {
        dismissSyncDateHud()

        logParingCamera(camSsid)

        var paringCount = AppPreferences.PARING_COUNT.get()
        paringCount = paringCount.inc()
        AppPreferences.PARING_COUNT.set(paringCount)
        GoogleAnalyticsSender.logParingCount(paringCount)

        if (!AppPreferences.CAMERA_REGISTRATION_COMPLETED.get()) {
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_i01_11)
        }

        val message = getString(R.string.registration_is_complete)
        AlertUtil.warningAlert(activity, "", message, { _, _ ->
            // ペアリング完了
            dismissWithResult(Result.SUCCEED)
        })
    }

    /**
     * Both dismiss calls close whatever progress dialog exists, so whichever spinner is up is
     * removed. The error code is only logged, and the alert's button ends the dialog with ERROR.
     */
    private fun onDisconnectedError(inError: Int) {
        Log.w(TAG, "onDisconnectedError($inError)")
        dismissSyncDateHud()
        dismissConnectingHud()

        if (!AppPreferences.CAMERA_REGISTRATION_COMPLETED.get()) {
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_i01_02_2)
        }

        showBleErrorAlert { dismissWithResult(Result.ERROR) }
    }

    fun onDidDetectDevices(inBleDevices: Array<Parcelable>) {
        // The adapter is null until onCreateDialog runs, and broadcasts arriving before that are
        // ignored.
        val baseAdapter = bleDevicesAdapter ?: return

        // 入れ替わりがあったら更新
        val scannedDevices = inBleDevices.map { it -> it as BleDevice }.toTypedArray()
        prevDeviceArray?.let {
            // Arrays.equals compares element by element in order, so a scan of [A, B] followed by
            // [B, A] still rebuilds the list.
            if (Arrays.equals(scannedDevices, it)) {
                // not need to update list
                return
            }
        }

        baseAdapter.clear()
        // Only devices that pass isCamera are shown, while prevDeviceArray keeps the unfiltered
        // scan.
        val array = inBleDevices.map { it -> it as BleDevice }.filter { this.isCamera(it) }
        baseAdapter.addAll(array)
        baseAdapter.notifyDataSetChanged()

        prevDeviceArray = scannedDevices
    }

    /**
     * Any status other than 1 is ignored.
     */
    fun onDidReceiveStatus(inStatus: Int) {
        // 1: Bluetooth off
        if (inStatus == 1) {
            showBleOffAlert()
        }
    }

    /**
     * The spinner can be cancelled; cancelling stops the connection to the device at
     * selectPosition and unpairs its address.
     */
    private fun presentConnectingHud(inModelName: String) {
        val message = String.format(getString(R.string.fmt_connectting_via_ble), inModelName)
        ProgressDialogFragment.Builder()
                .setMessage(message)
                .setProgressStyle(ProgressDialog.STYLE_SPINNER)
                .setCancelable(true)
                .setCanceButtonDisable(false)
                .setOnCancelListener(DialogInterface.OnCancelListener {

                    Log.i(TAG, "Did cancel ConnectingHud")

                    // The row is looked up through the current adapter at cancel time, not
                    // captured when the row was tapped.
                    val adapter = listView?.adapter as BleDevicesAdapter
                    val ble = adapter.getItem(selectPosition)

                    // stop Device
                    app.stopConnectToPeripheral(ble!!.deviceAddress!!, true)
                    app.unpairg(ble.deviceAddress)

                })
                .show(activity)
    }

    /**
     * Shares one dismissal call with dismissSyncDateHud, so it closes whichever progress dialog is
     * showing.
     */
    private fun dismissConnectingHud() {
        ProgressDialogFragment.dismissIfExists(activity)
    }

    /**
     * Has no cancel listener; it stays until the completion or error path dismisses it.
     */
    fun presentSyncDateHud() {
        val message = getString(R.string.configuring_camera_date_and_time_settings_please_wait)
        ProgressDialogFragment.Builder()
                .setMessage(message)
                .setProgressStyle(ProgressDialog.STYLE_SPINNER)
                .setOnCancelListener(null)
                .setCanceButtonDisable(false)
                .show(activity)
    }

    private fun dismissSyncDateHud() {
        ProgressDialogFragment.dismissIfExists(activity)
    }

    // #pragma mark - Private, Dismiss

    private fun dismissWithResult(r: CameraRegistrationFragment.Result) {
        // The handler runs first; dismiss() then triggers onDismiss, which clears isShow.
        if (dismissBlock != null) {
            dismissBlock!!.onDismiss(r)
        }
        dismiss()
    }

    // #pragma mark - Private, Alert

    private fun showBleErrorAlert(listener: () -> Unit) {
        // The listener runs when the alert's button is pressed.
        AlertUtil.warningAlert(activity, R.string.connection_failed,
                R.string.failed_to_connect_via_bluetooth_restart_bluetooth_and_try_pairing_again,
                DialogInterface.OnClickListener { dialogInterface, i -> listener() })
    }

    private fun showBleOffAlert() {
        AlertUtil.warningAlert(activity,
                R.string.bluetooth_is_off,
                R.string.to_register_the_camera_on_g_z_eye_turn_on_the_phone_s_bluetooth,
                DialogInterface.OnClickListener { dialogInterface, i ->
                    val adapter = BluetoothAdapter.getDefaultAdapter()
                    // getDefaultAdapter returns null on hardware without Bluetooth, and then
                    // nothing is enabled.
                    adapter?.enable()
                })
    }

    // #pragma mark - Private, GA

    private fun logParingCamera(inName: String?) {
        // Drops everything from the last hyphen onward before logging. For example, "A-B-C"
        // becomes "A-B", and a name with no hyphen is sent whole.
        if (inName != null) {
            val index = inName.lastIndexOf('-')
            val name = if (index == -1) inName else inName.substring(0, index)
            GoogleAnalyticsSender.sendGAEvent(getString(R.string.ga_event_category_camera), getString(R.string.ga_event_action_paring), name)
        }
    }

    /**
     * A device is listed only if it has a name, PeripheralInfo.isGZE accepts it and it is not
     * already paired.
     */
    private fun isCamera(inBleDevice: BleDevice): Boolean {
        val deviceName = inBleDevice.device.name ?: return false

        if (PeripheralInfo.isGZE(deviceName).not()) {
            return false
        }

        return PeripheralInfo.isPaired(deviceName).not()
    }

    /**
     * Caches the row's TextView in the view tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        var name: TextView? = null
    }

    /**
     * Inner so getView can use the fragment's getString and dpToPx. The resource id passed to
     * ArrayAdapter is 0 because getView inflates mLayoutId itself.
     */
    inner class BleDevicesAdapter internal constructor(inContext: Context, private val mLayoutId: Int, inObjects: List<BleDevice>) :
            ArrayAdapter<BleDevice>(inContext, 0, inObjects) {

        private val mLayoutInflater: LayoutInflater

        init {
            mLayoutInflater = inContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getView(inPosition: Int, inConvertView: View?, inParent: ViewGroup): View? {
            var inConvertView = inConvertView
            var holder: ViewHolder? = null
            if (inConvertView == null) {
                inConvertView = mLayoutInflater.inflate(mLayoutId, inParent, false)
                holder = ViewHolder()
                holder.name = inConvertView!!.findViewById<View>(R.id.name) as TextView
                // Row height is fixed at 30 dp in pixels; at density 3.0 that gives 90 px.
                holder.name!!.layoutParams.height = dpToPx(30)

                inConvertView.tag = holder
            } else {
                holder = inConvertView.tag as ViewHolder
            }

            val item = getItem(inPosition)

            // Falls back to the no_name string when PeripheralInfo.deviceNameForDisplay returns
            // null.
            holder!!.name!!.text = PeripheralInfo.deviceNameForDisplay(item!!.device.name) ?: getString(R.string.no_name)

            return inConvertView
        }

    }

    // #pragma mark - Private, BLE Scan

    internal inner class BleScanReceiver : BroadcastReceiverWithFilter() {

        override fun onReceive(inContext: Context, inIntent: Intent) {
            // Strips the application-id prefix that filter() added, so the action can be matched
            // against the plain names below.
            val action = BleScanService.actionByDeletingApplicationId("jp.co.dradania.gzeye", inIntent.action)

             when(action) {

                 "BleScanService.action.BLE_STATUS" -> {
                     // Extras are read here and handled on the main looper; a missing status reads
                     // as 0, which onDidReceiveStatus ignores.
                     val status = inIntent.getIntExtra("BleScanService.extra.BLE_STATUS", 0)
                     HandlerUtil.postOnMainLooper(Runnable { this@CameraRegistrationFragment.onDidReceiveStatus(status) })
                 }
                 "BleScanService.action.DEVICE_DETECTED" ->{
                     val devices = inIntent.getParcelableArrayExtra("BleScanService.extra.arrayBleDevices")
                     HandlerUtil.postOnMainLooper(Runnable { this@CameraRegistrationFragment.onDidDetectDevices(devices) })
                 }
                 else -> Log.w(TAG, "Unknown action=$action")
             }

        }

        /**
         * Registers the application-qualified forms of both scan actions.
         */
        override fun filter(): IntentFilter {
            return filterWithActions(
                    BleScanService.actionString("jp.co.dradania.gzeye", "BleScanService.action.DEVICE_DETECTED"),
                    BleScanService.actionString("jp.co.dradania.gzeye", "BleScanService.action.BLE_STATUS"))
        }
    }

    // #pragma mark - Private, BLE Connection

    private inner class BleConnectionReceiver : BroadcastReceiverWithFilter() {

        /**
         * Unlike the others, the disconnect and error branches call onDisconnectedError directly
         * instead of posting it to the main looper.
         */
        override fun onReceive(inContext: Context, inIntent: Intent) {
            val action = inIntent.action ?: return
            when (action) {

                "BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD" -> {
                    val address = inIntent.getStringExtra("BluetoothLeClient.ADDRESS")
                    val ssid = inIntent.getStringExtra("BluetoothLeClient.SSID")
                    HandlerUtil.postOnMainLooper(Runnable { this@CameraRegistrationFragment.onReceiveSsidAndPassword(address, ssid) })
                    return
                }
                "BluetoothLeClient.WRITE_TIMEINFORMATION" -> {
                    val address = inIntent.getStringExtra("BluetoothLeClient.ADDRESS")
                    HandlerUtil.postOnMainLooper(Runnable { this@CameraRegistrationFragment.onDidWriteTimeInformation(address) })
                    return
                }
                "BluetoothLeClient.DISCONNECTED_ERROR",
                "BluetoothLeClient.DEVICE_DISCONNECTED" -> {
                    // Both disconnect actions are handled alike, with 0 used when the intent has
                    // no error code.
                    val error = inIntent.getIntExtra("BluetoothLeClient.ERROR", 0)
                    this@CameraRegistrationFragment.onDisconnectedError(error)
                    return
                }
                "BluetoothLeClient.ERROR" -> {
                    // A plain ERROR broadcast carries no code read here and is reported as 0.
                    this@CameraRegistrationFragment.onDisconnectedError(0)
                    return
                }
            }
        }

        override fun filter(): IntentFilter {
            return filterWithActions(
                    "BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD",
                    "BluetoothLeClient.WRITE_TIMEINFORMATION",
                    "BluetoothLeClient.DISCONNECTED_ERROR",
                    "BluetoothLeClient.DEVICE_DISCONNECTED",
                    "BluetoothLeClient.ERROR")

        }
    }

    // #pragma mark - utility

    /**
     * 端末のdpi値及び割合からpxを計算する
     *
     * @return px
     */
    private fun dpToPx(dp: Int): Int {
        // Scales by the logical display density. With a density of 2.0, 30 dp becomes round(30 ×
        // 2.0) = 60 px.
        return Math.round(dp * resources.displayMetrics.density)
    }

    companion object {

        private val TAG = CameraRegistrationFragment::class.java.simpleName

        /**
         * Guards against stacking two dialogs: set in show and cleared in onDismiss of the open
         * instance.
         */
        private var isShow = false

        /**
         * A call made while a dialog is already showing returns without storing its handler, so
         * that handler is never called.
         */
        fun show(activity: FragmentActivity, handler: DismissHandler) {
            val fragment = CameraRegistrationFragment()
            if (isShow) {
                return
            }
            fragment.dismissBlock = handler
            isShow = true
            fragment.show(activity.supportFragmentManager, TAG)
        }
    }

}
