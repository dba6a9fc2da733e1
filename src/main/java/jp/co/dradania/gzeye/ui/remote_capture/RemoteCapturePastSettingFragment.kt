/*
 * Builds the continuous-shooting settings list from parallel resource arrays and keeps the
 * pre-record picker within a ceiling set by the chosen max shot count. setItem turns each row into
 * a SettingItem holding a value-to-label map and a selected index taken from preferences. It also
 * stores the full pre-record map, its selected index and the max value in fields shared by the
 * later steps. In onResume a listener watches picker changes, and a max-shots change recomputes
 * the ceiling. didUpdatemaxCsShots then trims the pre-record choices, and
 * updatePreRecordCsShotsCell reshapes the visible picker's tabs to match.
 */
package jp.co.dradania.gzeye.ui.remote_capture

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View
import jp.co.dradania.exilimcore.camera.params.ContParam.MaxCsShots
import jp.co.dradania.exilimcore.camera.params.ContParam.PreRecordCsShots
import jp.co.dradania.exilimcore.preferences.Pref
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.change_device.SettingListAdapter
import jp.co.dradania.gzeye.ui.common.PickerView
import jp.co.dradania.gzeye.ui.common.SettingItem

/**
 * 設定メニューリスト（連写設定）フラグメント
 */
class RemoteCapturePastSettingFragment : RemoteCaptureSettingFragment() {
    private var maxCsShotsValue = 0
    private var preRecordCsShotsIdx = 0
    /**
     * Positions in the past_cont_key array of the max-shots and pre-record rows; the listener and
     * the cell update find rows by comparing item keys with the keys at these positions.
     */
    private val MAX_CS_SHOTS_NO = 1
    private val PRE_RECORD_CS_SHOTS_NO = 2
    /**
     * Full pre-record value-to-label map in resource order; didUpdatemaxCsShots counts positions
     * in it, so insertion order matters.
     */
    private var preRecordCsShotsMap = LinkedHashMap<Int, String>()

    companion object {
        private val TAG: String = "RemoteCapturePastSettingFragment"
        fun show(activity: Activity) {
            RemoteCapturePastSettingFragment().show(activity.fragmentManager, TAG)
        }
    }

    override fun setItem() {
        itemList.clear()
        listView!!.adapter = null
        menuListId = R.array.past_cont
        menuListNameId = R.array.past_cont_name
        menuListKeyId = R.array.past_cont_key
        menuListValueId = R.array.past_cont_value

        val idArray = resources.obtainTypedArray(menuListId!!)
        val valueIdArray = resources.obtainTypedArray(menuListValueId!!)
        val length = idArray.length()
        val nameArray = resources.getStringArray(menuListNameId!!)
        val keyArray = resources.getStringArray(menuListKeyId!!)
        val preference = SharedPreferencesUtil.instance()

        for (i in 0 until length){
            val listId      = idArray.getResourceId(i, 0)
            val valueListId = valueIdArray.getResourceId(i, 0)
            val list = resources.getStringArray(listId)
            val valueList = resources.getStringArray(valueListId)

            val map = LinkedHashMap<Int, String>()
            var idx = 0
            list.forEach {
                // Values are parsed as Int keys, so valueList must be at least as long as list; a
                // duplicate value overwrites the earlier label.
                map[Integer.parseInt(valueList[idx])] = it

                if (keyArray[i] == Pref.PRE_RECORD_CS_SHOTS.key()) {
                    preRecordCsShotsMap[Integer.parseInt(valueList[idx])] = it
                }
                idx ++
            }
            itemList.add(SettingItem(keyArray[i], nameArray[i], "", "", "", map, getIndex(map, getParam(preference, keyArray[i]))))

            if (keyArray[i] == Pref.PRE_RECORD_CS_SHOTS.key()) {
                preRecordCsShotsIdx = getIndex(map, getParam(preference, keyArray[i]))
            }
            if (keyArray[i] == Pref.MAX_CS_SHOTS.key()) {
                maxCsShotsValue = getParam(preference, keyArray[i])
            }
        }
        // TypedArrays must be recycled once read.
        idArray.recycle()
        valueIdArray.recycle()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        adapter!!.setPickerViewOnSelectedItemChangedListener(object : SettingListAdapter.OnSelectedItemChangedListener{
            override fun onSelectedItemChanged(item: SettingItem) {
                val keyArray = resources.getStringArray(menuListKeyId!!)

                if (item.key == keyArray[MAX_CS_SHOTS_NO]) {


                    // Reselecting the same max value does not rebuild the pre-record picker.
                    if (maxCsShotsValue != getValue(item.picker, item.selectItem)) {
                        maxCsShotsValue = getValue(item.picker, item.selectItem)
                        didUpdatemaxCsShots()
                    }
                } else if (item.key == keyArray[PRE_RECORD_CS_SHOTS_NO]) {
                    preRecordCsShotsIdx = item.selectItem
                }
            }
        })

        // Applies the ceiling once for the stored max value; isAdded skips it if the fragment was
        // detached before the post runs.
        HandlerUtil.postOnMainLooper(Runnable{
            if (isAdded) didUpdatemaxCsShots()
        }, 500)
    }

    /**
     * Returns the largest pre-record count allowed for the current max, e.g. SHOTS_10 gives
     * PreRecordCsShots.SHOTS_5's value; 0 tells the caller to change nothing.
     */
    private fun getNewPreRecordCsShots(): Int {
        val maxCsShots = MaxCsShots.fromInt(maxCsShotsValue) ?: return 0

        when(maxCsShots) {
            MaxCsShots.SHOTS_5 -> {
                return PreRecordCsShots.SHOTS_3.intValue()
            }
            MaxCsShots.SHOTS_10 -> {
                return PreRecordCsShots.SHOTS_5.intValue()
            }
            MaxCsShots.SHOTS_20 -> {
                return PreRecordCsShots.SHOTS_15.intValue()
            }
            MaxCsShots.SHOTS_30 -> {
                return PreRecordCsShots.SHOTS_25.intValue()
            }
        }
        return 0
    }

    private fun didUpdatemaxCsShots() {
        val newPreRecordCsShots = getNewPreRecordCsShots()
        if (newPreRecordCsShots == 0) return

        // Read from the full map, so the current choice is known even if it lies beyond the new
        // ceiling.
        val currentPreRecordCsShots = getValue(preRecordCsShotsMap, preRecordCsShotsIdx)

        var i = 0
        val map = LinkedHashMap<Int, String>()
        // Copy entries up to and including the new pre-record count
        for (entry in preRecordCsShotsMap) {
            map[entry.key] = entry.value
            // With keys ordered a, b, c, d and ceiling c, map gets a, b, c; if the current value
            // is above c, the index becomes 2, clamping the selection. If the ceiling is absent,
            // the whole map is copied and the index is kept.
            if (newPreRecordCsShots == entry.key) {
                if (currentPreRecordCsShots > entry.key) {
                    preRecordCsShotsIdx = i
                }
                break
            }
            i++
        }

        updatePreRecordCsShotsCell(map)
    }

    private fun updatePreRecordCsShotsCell(inMap: LinkedHashMap<Int, String>) {
        val keyArray = resources.getStringArray(menuListKeyId!!)

        // Walks adapter items, but only on-screen rows have child views; an off-screen pre-record
        // row is skipped and its picker is left unchanged.
        for (i in 0..(listView!!.count - 1)) {
            val item = listView!!.getItemAtPosition(i) as SettingItem

            if (item.picker.size > 0) {
                if (item.key == keyArray[PRE_RECORD_CS_SHOTS_NO]) {
                    val view = listView!!.getChildAt(i - listView!!.firstVisiblePosition) ?: continue
                    val pickerView = view.findViewById<View>(R.id.picker) as PickerView
                    // Selection is set before tabs are added or removed.
                    pickerView.setSelectedItem(activity, preRecordCsShotsIdx)

                    // Missing entries are appended as tabs in map order, starting after the
                    // existing tab count.
                    if (inMap.size > pickerView.tabCount) {
                        var i = 0
                        inMap.forEach {
                            if (i >= pickerView.tabCount) {
                                Log.d(TAG, "it.value:" + it.value)
                                pickerView.addTab(pickerView.newTab().setText(it.value))
                            }
                            i++
                        }
                    } else {
                        // Otherwise removes tabCount minus map size tabs from the end, e.g. 6 tabs
                        // and 4 entries removes 2.
                        for (i in (pickerView.tabCount - inMap.size) downTo 1) {
                            pickerView.removeTab(pickerView.getTabAt(pickerView.tabCount - 1))
                        }
                    }
                }
            }
        }
    }
}
