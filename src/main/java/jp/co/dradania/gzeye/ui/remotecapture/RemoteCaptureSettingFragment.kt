/*
 * Shows a modal dialog listing the remote-capture settings for the current recording mode and
 * saves the chosen values to shared preferences. onCreateDialog builds the dialog, has the
 * remote-capture manager write its state into preferences, and then calls setItem. setItem builds
 * one SettingItem per menu entry from parallel resource arrays chosen by recMode, and finds each
 * item's current selection with getParam and getIndex. OK runs setParam, which turns each selected
 * index back into its integer value with getValue, stores it, asks the manager to apply the
 * settings and closes the dialog. remoteCaptureManager must be set before the dialog is created,
 * as show does.
 */
package jp.co.dradania.gzeye.ui.remotecapture

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ListView

import androidx.fragment.app.FragmentActivity

import jp.co.dradania.exilimcore.camera.CameraManager
import jp.co.dradania.exilimcore.camera.RemoteCaptureManager
import jp.co.dradania.exilimcore.camera.params.RecMode
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.preferences.Pref
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.common.ModalDialogFragment
import jp.co.dradania.gzeye.ui.common.OrientationListener.Orientation
import jp.co.dradania.gzeye.ui.common.SettingItem
import jp.co.dradania.gzeye.ui.setting.SettingListAdapter

/**
 * 他機撮影設定ダイアログクラス
 */
open class RemoteCaptureSettingFragment : ModalDialogFragment() {
    var listView: ListView? = null
    var itemList: ArrayList<SettingItem> = ArrayList()
    var cameraManager: CameraManager? = null
    var remoteCaptureManager: RemoteCaptureManager? = null
    /**
     * These four resource ids are chosen by setItem from recMode and read right after; a mode with
     * no branch leaves them as they were.
     */
    var menuListId: Int? = null
    var menuListNameId: Int? = null
    var menuListKeyId: Int? = null
    var menuListValueId: Int? = null
    var adapter: SettingListAdapter? = null
    /**
     * Handed to init when the dialog is built; stays portrait unless a caller changes it first.
     */
    var orientation: Orientation = Orientation.PORTRAIT
    /**
     * Non-null only when the hosting activity implements OnDialogListener; otherwise no open
     * callback is made.
     */
    private var onSettingListener: OnDialogListener? = null

    /**
     * ダイアログオープンリスナ
     */
    interface OnDialogListener {
        /**
         * ダイアログオープンした時に呼ばれる
         * @param dialog ダイアログ
         */
        fun onDialog(dialog: Dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity!!)
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_e01_03)
        onSettingListener = activity as? OnDialogListener

        dialog.setContentView(R.layout.fragment_remote_capture_setting)
        init(dialog, orientation)
        setBottomMargin(dialog.findViewById<View>(R.id.settingLayout))
        listView = dialog.findViewById<View>(R.id.settingListView) as ListView
        val mOKButton = dialog.findViewById<View>(R.id.okButton) as ImageView
        val mCancelButton = dialog.findViewById<View>(R.id.cancelButton) as ImageView
        // This must come before setItem so that getParam reads the manager's current values when
        // it picks each item's selected index.
        remoteCaptureManager!!.writeToPreferences()
        setItem()
        // The adapter is built only after setItem has filled itemList, because setItem detaches
        // any earlier adapter.
        adapter = SettingListAdapter(activity!!, itemList)
        listView!!.adapter = adapter
        // Row button clicks are only logged; selections are read from the items when OK is
        // pressed.
        adapter!!.setOnClickedListener(object : SettingListAdapter.OnClickedListener {
            override fun onButtonClicked(key: String) {
                Log.i(TAG, "onButtonClicked click key=$key")
            }
        })
        // 設定キャンセルボタン
        mCancelButton.setOnClickListener { dismiss() }
        // 設定OKボタン
        mOKButton.setOnClickListener {
            // Cancel only dismisses, so preferences change only through this path.
            setParam()
        }

        // ここでコールバックメソッドを呼び出す
        if (null != onSettingListener) {
            onSettingListener?.onDialog(dialog)
        }
        return dialog
    }

    override fun dismiss() {
        super.dismiss()
    }

    /**
     * Picks a delayed animation style for the current rotation; portrait and any other orientation
     * get the default style.
     */
    override fun getWindowAnimations(orientation: Orientation): Int {
        return if (orientation == Orientation.LANDSCAPE_LEFT) {
            // 左に回転しているとき
            R.style.DelayedDialogLanscapeLeftAnimation
        } else if (orientation == Orientation.LANDSCAPE_RIGHT) {
            // 右に回転しているとき
            R.style.DelayedDialogLanscapeRightAnimation
        } else {
            R.style.DelayedDialogAnimation
        }
    }


    /**
     * Rebuilds itemList for the manager's recMode; for a mode outside these branches, a menuListId
     * that was never set makes the !! below throw.
     */
    protected open fun setItem() {
        itemList.clear()
        listView!!.adapter = null

        when (remoteCaptureManager!!.recMode) {
            RecMode.PREMIUM_AE -> {
                menuListId = R.array.program_ae
                menuListNameId = R.array.program_ae_name
                menuListKeyId = R.array.program_ae_key
                menuListValueId = R.array.program_ae_value
            }
            RecMode.PREMIUM_AUTO_PRO -> {
                // Premium auto pro has separate movie and still menus, chosen by isMovieSelected.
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
            RecMode.PREMIUM_AE_MULTI -> {
                menuListId = R.array.program_ae_multi
                menuListNameId = R.array.program_ae_multi_name
                menuListKeyId = R.array.program_ae_multi_key
                menuListValueId = R.array.program_ae_multi_value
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
            else -> {
            }
        }

        // The id and value arrays hold, at each position, the resource id of a nested string
        // array; the name and key arrays are read at the same positions, so they need at least
        // selectItemCount entries.
        val selectRidList = resources.obtainTypedArray(menuListId!!)
        val selectRidValueList = resources.obtainTypedArray(menuListValueId!!)
        val selectItemCount = selectRidList.length()
        val selectItemName = resources.getStringArray(menuListNameId!!)
        val selectItemKey = resources.getStringArray(menuListKeyId!!)
        val mDataManager = SharedPreferencesUtil.instance()

        for (i in 0 until selectItemCount) {
            val rid = selectRidList.getResourceId(i, 0)
            val vrid = selectRidValueList.getResourceId(i, 0)
            // list holds the labels and valuelist holds integer strings at matching positions; a
            // value that is not an integer makes toInt throw.
            val list = resources.getStringArray(rid)

            val valuelist = resources.getStringArray(vrid)
            // mutableMapOf keeps insertion order, so map positions follow label order; a repeated
            // value replaces the earlier label but keeps its position. For example labels Off, On
            // with values 0, 1 give {0=Off, 1=On}, and a stored 1 selects index 1.
            val nameAndValueList = mutableMapOf<Int, String>()
            var valuecount = 0
            for (item in list) {
                val value = valuelist[valuecount]
                val ivalue = value.toInt()
                nameAndValueList[ivalue] = item
                valuecount++
            }
            val Key = selectItemKey[i]
            val index = getIndex(nameAndValueList, getParam(mDataManager, Key))
            // Each item carries its value-to-label map as the picker and the position to
            // preselect.
            itemList.add(SettingItem(selectItemKey[i], selectItemName[i], "", "", "", nameAndValueList, index))
        }
        // The typed arrays are recycled once all entries have been read.
        selectRidList.recycle()
        selectRidValueList.recycle()
    }

    /**
     * レンジパラメータの取得
     * @param pref　共通パラメータ保持インタフェース
     * @param key　レンジパラメータ取得
     * @return パラメータ
     */
    fun getParam(pref:SharedPreferencesUtil, key:String):Int{
        // Golf mirror is saved as a boolean, so it is read as 1 or 0 to fit the same integer value
        // map; other keys are integers saved as strings, with 0 as the default.
        return if(key == Pref.GOLF_MIRROR.toString()){// ゴルフミラーはboolean型
            if(pref.getBoolean(key)){
                1
            }else{
                0
            }
        }else{
            pref.getIntFromString(key, 0)
        }
    }

    /**
     * 設定値パラメータを各パラメータへ設定する
     */
    private fun setParam(){
        val pref = SharedPreferencesUtil.instance()
        // Walks every row the list view reports and casts each one to SettingItem.
        for (position in 0 until listView!!.count) {
                val item = listView!!.getItemAtPosition(position) as SettingItem
                // ゴルフミラー設定のみBoolean型にする
                if (item.key == Pref.GOLF_MIRROR.toString()) {
                    // Golf mirror becomes true for any non-zero value.
                    pref.set(item.key, getValue(item.picker,item.selectItem) != 0)
                } else {
                    // Other values are saved as strings, which getParam reads back with
                    // getIntFromString.
                    pref.set(item.key, getValue(item.picker,item.selectItem).toString())
                    Log.i(TAG, item.key + "" +" ="+getValue(item.picker,item.selectItem))
                }
            }
        // The manager applies the settings only after every value has been written.
        remoteCaptureManager!!.actionReflectRemoteCaptureSetting()
        dismiss()
    }

    /**
     * 指定したポジションのkeyからindexを返す
     * @param inMap map
     * @param inKey key
     * @return 指定したポジションのkeyから対応するindex
     */
    protected open fun getIndex(inMap: MutableMap<Int, String>, inKey: Int): Int {
        // A negative stored value selects the first entry.
        if (inKey < 0) {
            Log.e(TAG, "inKey error " + inKey)
            return 0
        }
        var index = 0
        // Counts positions in insertion order until the stored value matches; with keys 0, 5, 10
        // and inKey 10 the result is 2. A value that is not found also gives 0.
        for ((key) in inMap) {
            if (inKey == key) {
                return index
            }
            index++
        }
        Log.e(TAG, "index not found")
        return 0
    }

    /**
     * 指定したポジションのvalueを返す
     * @param inMap map
     * @param inTargetIndex 標的のインデックス
     * @return 指定したポジションのvalue
     */
    protected open fun getValue(inMap: Map<Int, String>, inTargetIndex: Int): Int {
        // Index Matching
        var index = 0
        // This is the reverse of getIndex: with keys 0, 5, 10 and index 1 it returns 5. An index
        // out of range returns the first key, and first() throws on an empty map.
        for ((key) in inMap) {
            if (inTargetIndex == index) {
                // Hit
                return key
            }
            index++
        }

        // No Hit
        Log.e(TAG, "index not found")
        return inMap.keys.first()
    }

    companion object {
        // ログ表示用にクラス名を取得
        internal val TAG: String = RemoteCaptureSettingFragment::class.java.simpleName
        /**
         * フラグメント表示要求
         * @param activity ダイアログを表示するアクティビティ
         * @param remoteCaptureManager the settings' source, which the dialog reads when created
         */
        fun show(activity: FragmentActivity, remoteCaptureManager: RemoteCaptureManager?) {
            // The manager is assigned before show so that onCreateDialog can use it; a null
            // manager makes onCreateDialog throw at writeToPreferences.
            val fragment = RemoteCaptureSettingFragment()
            fragment.remoteCaptureManager = remoteCaptureManager
            fragment.show(activity.supportFragmentManager, TAG)
        }
    }
}
