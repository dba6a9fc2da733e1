/*
 * Builds a modal dialog that lists the remote-capture settings for the manager's current recording
 * mode and saves the user's choices to shared preferences. The companion show() sets the
 * RemoteCaptureManager before the dialog is shown. onCreateDialog then calls the manager's
 * writeToPreferences and has setItem build one SettingItem row per setting. Each row maps integer
 * setting codes to display labels in resource order, and its selection is the position of the
 * stored code in that map. On OK, setParam turns each selected position back into a code, stores
 * it, asks the manager to apply the settings, and dismisses.
 */
package jp.co.dradania.gzeye.ui.remote_capture

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ListView

import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.camera.RemoteCaptureManager
import jp.co.dradania.exilimcore.camera.params.RecMode
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.preferences.Pref
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.change_device.SettingListAdapter
import jp.co.dradania.gzeye.ui.common.ModalDialogFragment
import jp.co.dradania.gzeye.ui.common.OrientationListener
import jp.co.dradania.gzeye.ui.common.SettingItem

/**
 * リモートキャプチャ用のモーダルUI
 *
 */
class RemoteCaptureSettingFragment : ModalDialogFragment() {
    var cameraManager: CameraManager? = null
    var remoteCaptureManager: RemoteCaptureManager? = null
    var listView: ListView? = null
    /**
     * Resource IDs of the four parallel arrays that setItem picks for the current recording mode.
     * All four are reassigned together in each mode branch.
     */
    var menuListId: Int? = null
    var menuListNameId: Int? = null
    var menuListKeyId: Int? = null
    var itemList = arrayListOf<SettingItem>()
    private var onSettingListener: onDialogListener? = null
    var adapter: SettingListAdapter? = null
    var orientation: OrientationListener.Orientation = OrientationListener.Orientation.PORTRAIT

    var menuListValueId: Int? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog {

        val dialog = android.app.Dialog(activity)
        // 画面ID送信
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_e01_03)
        // Set only when the host activity implements onDialogListener; otherwise it stays null and
        // the callback near the end is skipped.
        onSettingListener = activity as? onDialogListener

        dialog.setContentView(R.layout.fragment_remote_capture_setting)
        init(dialog, orientation)
        val mainLayout = dialog.findViewById(R.id.settingLayout) as View
        setBottomMargin(mainLayout)

        listView = dialog.findViewById(R.id.settingListView) as ListView

        // ok / cancel
        val ok = dialog.findViewById(R.id.okButton) as ImageView
        val cancel = dialog.findViewById(R.id.cancelButton) as ImageView

        // データモデルを生成
        remoteCaptureManager!!.writeToPreferences()
        // Runs after writeToPreferences, because setItem reads each row's current selection back
        // from SharedPreferencesUtil.
        setItem()

        adapter = SettingListAdapter(activity as Context, itemList)
        listView!!.adapter = adapter
        // The key is only logged here; the chosen values are read from the list items in setParam.
        adapter!!.setOnClickedListener(object : SettingListAdapter.OnClickedListener {
            override fun onButtonClicked(key: String) {
                Log.i(TAG, "onButtonClicked click key=$key")
            }
        })

        // Cancel closes without writing anything to preferences.
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }
        })

        // OK writes every row, asks the manager to apply the settings, then closes.
        ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setParam()
            }
        })

        if (onSettingListener != null) {
            onSettingListener?.onDialog(dialog)
        }

        @Suppress("RedundantExplicitType")
        val ret: android.app.Dialog = dialog
        return ret
    }

    override fun dismiss() {
        super.dismiss()
    }


    /**
     * Only the two landscape orientations get their own animation; every other orientation uses
     * the default style.
     */
    override fun getWindowAnimations(orientation: OrientationListener.Orientation): Int {
        return if (orientation == OrientationListener.Orientation.LANDSCAPE_LEFT) {
            R.style.DelayedDialogLanscapeLeftAnimation
        } else if (orientation == OrientationListener.Orientation.LANDSCAPE_RIGHT) {
            R.style.DelayedDialogLanscapeRightAnimation
        } else {
            R.style.DelayedDialogAnimation
        }
    }

    /**
     * Rebuilds itemList from resources and clears the list adapter while doing so.
     * PREMIUM_AUTO_PRO picks its arrays by isMovieSelected. menuListId and menuListValueId are
     * typed arrays of references to per-setting label and code arrays, while the name and key
     * arrays hold one string per setting.
     */
    protected fun setItem() {
        // 一回クリア
        itemList.clear()
        // いったんクリア
        listView!!.adapter = null

        val mode = remoteCaptureManager!!.recMode
        if (mode != null) {
            when (mode) {
                RecMode.PREMIUM_AE -> {
                    menuListId = R.array.program_ae
                    menuListNameId = R.array.program_ae_name
                    menuListKeyId = R.array.program_ae_key
                    menuListValueId = R.array.program_ae_value
                }
                RecMode.DRAMATIC_SLOW -> {
                    menuListId = R.array.dramatic_slow
                    menuListNameId = R.array.dramatic_slow_name
                    menuListKeyId = R.array.dramatic_slow_key
                    menuListValueId = R.array.dramatic_slow_value
                }
                RecMode.TIME_LAPSE -> {
                    menuListId = R.array.time_lapse
                    menuListNameId = R.array.time_lapse_name
                    menuListKeyId = R.array.time_lapse_key
                    menuListValueId = R.array.time_lapse_value
                }
                RecMode.PREMIUM_AE_MULTI -> {
                    menuListId = R.array.program_ae_multi
                    menuListNameId = R.array.program_ae_multi_name
                    menuListKeyId = R.array.program_ae_multi_key
                    menuListValueId = R.array.program_ae_multi_value
                }
                RecMode.PREMIUM_AUTO_PRO -> {
                    if (remoteCaptureManager!!.isMovieSelected) {
                        menuListId = R.array.premium_auto_pro_movie
                        menuListNameId = R.array.premium_auto_pro_movie_name
                        menuListKeyId = R.array.premium_auto_pro_movie_key
                        menuListValueId = R.array.premium_auto_pro_movie_value
                    } else {
                        menuListId = R.array.premium_auto_pro
                        menuListNameId = R.array.premium_auto_pro_name
                        menuListKeyId = R.array.premium_auto_pro_key
                        menuListValueId = R.array.premium_auto_pro_value
                    }
                }
            }
        }
        // The id arrays are read with !!, so they must have been set by a mode branch before this
        // point.
        val menuArray = resources.obtainTypedArray(menuListId!!)
        val menuArrayValue = resources.obtainTypedArray(menuListValueId!!)
        val size = menuArray.length()
        val menuNameArray = resources.getStringArray(menuListNameId!!)
        val menuKeyArray = resources.getStringArray(menuListKeyId!!)

        val pref = SharedPreferencesUtil.instance()

        for (index in 0..size - 1) {
            val arrayId = menuArray.getResourceId(index, 0)
            val arrayValue = menuArrayValue.getResourceId(index, 0)
            val strArray = resources.getStringArray(arrayId)
            val strValueArray = resources.getStringArray(arrayValue)

            // Insertion order matches resource order, so a map position equals the label's
            // position in the picker. getIndex and getValue depend on this. With labels
            // ["Off","On"] and codes ["0","1"], the map is {0:"Off", 1:"On"}. A repeated code
            // keeps its first position but takes the later label. toInt throws on a non-numeric
            // code.
            val valMap = LinkedHashMap<Int, String>()
            var valueIdx = 0
            for (value in strArray) {
                val setting = strValueArray[valueIdx]
                valMap.put(setting.toInt(), value)
                valueIdx++
            }

            // The initial selection is the position of the stored code. With codes {0,2,5} and a
            // stored 5, the selection is 2.
            itemList.add(SettingItem(menuKeyArray[index], menuNameArray[index], "", "", "", valMap, getIndex(valMap, getParam(pref, menuKeyArray[index]))))
        }
        // Both TypedArrays are recycled only after the loop, because getResourceId needs them
        // until then.
        menuArray.recycle()
        menuArrayValue.recycle()
    }

    /**
     * GOLF_MIRROR is stored as a boolean and read as 1 or 0. Every other key is an integer stored
     * as a string, defaulting to 0.
     */
    fun getParam(pref: SharedPreferencesUtil, key: String): Int {
        return if (key == Pref.GOLF_MIRROR.toString()) {
            if (pref.getBoolean(key)) {
                1
            } else {
                0
            }
        } else {
            pref.getIntFromString(key, 0)
        }
    }
    /**
     * Mirrors getParam. GOLF_MIRROR is written as true when the selected code is non-zero, and
     * other keys as decimal strings. The manager is told to apply the settings only after every
     * key is written.
     */
    fun setParam() {
        val pref = SharedPreferencesUtil.instance()
        for (itemPos in 0..listView!!.count - 1) {
            val item = listView!!.getItemAtPosition(itemPos) as SettingItem
            if (item.key == Pref.GOLF_MIRROR.toString()) {
                pref.set(item.key, getValue(item.picker, item.selectItem) != 0)
            } else {
                pref.set(item.key, getValue(item.picker, item.selectItem).toString())
                Log.i(TAG, item.key + " =" + getValue(item.picker, item.selectItem))
            }
        }
        remoteCaptureManager!!.actionReflectRemoteCaptureSetting()

        dismiss()
    }

    /**
     * Returns the position of inKey in insertion order. A negative or missing key gives 0, the
     * first entry. With keys {0,2,5}, 5 gives 2 and 3 gives 0.
     */
    protected fun getIndex(inMap: Map<Int, String>, inKey: Int): Int {
        var ret = 0
        var index = 0
        if (inKey < 0) {
            Log.e(TAG, "inKey error $inKey")
            return 0
        }
        for ((key) in inMap) {
            if (inKey == key) {
                ret = index
                return ret
            }
            index++
        }
        Log.e(TAG, "index not found")
        return ret
    }

    /**
     * Inverse of getIndex. An out-of-range index falls back to the first key, and first() throws
     * on an empty map.
     */
    protected fun getValue(inMap: Map<Int, String>, inTargetIndex: Int): Int {

        var index = 0
        for ((key) in inMap) {
            if (inTargetIndex == index) {
                return key
            }
            index++
        }
        Log.e(TAG, "index not found")
        return inMap.keys.first()
    }

    /**
     * Lets the host activity see the Dialog after its views and listeners are set up, before it is
     * returned.
     */
    interface onDialogListener {
        fun onDialog(dialog: android.app.Dialog)
    }

    companion object {
        private val TAG = "RemoteCaptureSettingFragment"
        /**
         * onCreateDialog dereferences remoteCaptureManager with !!, so a non-null manager must be
         * passed here.
         */
        fun show(activity: Activity, remoteCaptureManager: RemoteCaptureManager?) {
            val dialog = RemoteCaptureSettingFragment()
            dialog.remoteCaptureManager = remoteCaptureManager
            dialog.show(activity.fragmentManager, TAG)
        }
    }
}
