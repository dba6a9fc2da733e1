/*
 * Builds and runs a dialog that lists the past continuous-shooting settings, where the maximum
 * saved-shots choice limits the pre-record shots picker. setItem builds one picker item per entry
 * of the past_cont resource arrays, each seeded from stored preferences. It also records the
 * pre-record value-to-label map, the pre-record index and the max value. In onResume a listener
 * tracks picker changes; a change of max value calls didUpdatemaxCsShots, which cuts the
 * pre-record choices at a cap and redraws that row's picker tabs.
 */
package jp.co.dradania.gzeye.ui.remotecapture

import android.app.Dialog
import android.os.Bundle
import android.util.Log

import androidx.fragment.app.FragmentActivity

import java.util.LinkedHashMap

import jp.co.dradania.exilimcore.camera.params.ContParam
import jp.co.dradania.exilimcore.preferences.Pref
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.common.PickerView
import jp.co.dradania.gzeye.ui.common.SettingItem
import jp.co.dradania.gzeye.ui.setting.SettingListAdapter

class RemoteCapturePastSettingFragment : RemoteCaptureSettingFragment() {
    /**
     * Numeric maximum-shots value, not an index; it is compared with each new picker value.
     */
    private var maxCsShotsValue = 0

    private var preRecordCsShotsIdx = 0

    /**
     * Positions of these two settings within the past_cont_key string array.
     */
    private val MAX_CS_SHOTS_NO = 1
    private val PRE_RECORD_CS_SHOTS_NO = 2
    /**
     * Pre-record shot value to label, in resource order, so an entry's position matches its picker
     * tab index.
     */
    private var preRecordCsShotsMap = linkedMapOf<Int, String>()

    companion object {
        private val TAG = RemoteCapturePastSettingFragment::class.java.simpleName

        fun show(activity: FragmentActivity) {
            RemoteCapturePastSettingFragment().show(activity.supportFragmentManager, TAG)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        adapter!!.setPickerViewOnSelectedItemChangedListener(object : SettingListAdapter.OnSelectedItemChangedListener {
            override fun onSelectedItemChanged(item: SettingItem) {
                val key = resources.getStringArray(menuListKeyId!!)

                if (item.key == key[MAX_CS_SHOTS_NO]) {
                    // Only an actual change of value trims the pre-record choices; choosing the
                    // same value again does nothing.
                    if (maxCsShotsValue != getValue(item.picker, item.selectItem)) {
                        maxCsShotsValue = getValue(item.picker, item.selectItem)

                        didUpdatemaxCsShots()
                    }
                } else if (item.key == key[PRE_RECORD_CS_SHOTS_NO]) {
                    preRecordCsShotsIdx = item.selectItem
                }
            }
        })

        // Runs the trimming once, 500 ms after resume, so the picker matches the stored max value.
        // It is skipped if the fragment is no longer resumed by then.
        HandlerUtil.postOnMainLooper(Runnable { if (isResumed) didUpdatemaxCsShots() }, 500L)
    }

    override fun setItem() {
        itemList.clear()
        listView!!.adapter = null

        menuListId = R.array.past_cont
        menuListNameId = R.array.past_cont_name
        menuListKeyId = R.array.past_cont_key
        menuListValueId = R.array.past_cont_value

        val menuListIdList = resources.obtainTypedArray(menuListId!!)
        val menuListValueIdList = resources.obtainTypedArray(menuListValueId!!)
        val listLength = menuListIdList.length()

        val menuListNameIdList = resources.getStringArray(menuListNameId!!)
        val menuListKeyIdList = resources.getStringArray(menuListKeyId!!)

        val pref = SharedPreferencesUtil.instance()

        for (i in 0 until listLength) {
            val id = menuListIdList.getResourceId(i, 0)
            val valueId = menuListValueIdList.getResourceId(i, 0)

            val array = resources.getStringArray(id)
            val valuesArray = resources.getStringArray(valueId)
            val pickerMap = linkedMapOf<Int, String>()
            array.forEachIndexed { index, s ->
                val value = valuesArray[index].toInt()
                pickerMap[value] = s
                if (menuListKeyIdList[i] == Pref.PRE_RECORD_CS_SHOTS.key()) {
                    // Only the pre-record row fills this map; it is not cleared, so a rebuild
                    // overwrites the same keys.
                    preRecordCsShotsMap[value] = s
                }
            }
            itemList.add(
                SettingItem(
                    menuListKeyIdList[i],
                    menuListNameIdList[i],
                    "",
                    "",
                    "",
                    pickerMap,
                    getIndex(pickerMap, getParam(pref, menuListKeyIdList[i]))
                )
            )

            if (menuListKeyIdList[i] == Pref.PRE_RECORD_CS_SHOTS.key()) {
                preRecordCsShotsIdx = getIndex(pickerMap, getParam(pref, menuListKeyIdList[i]))
            }
            if (menuListKeyIdList[i] == Pref.MAX_CS_SHOTS.key()) {
                maxCsShotsValue = getParam(pref, menuListKeyIdList[i])
            }
        }
        // TypedArrays from obtainTypedArray must be recycled once read.
        menuListIdList.recycle()
        menuListValueIdList.recycle()

    }

    private fun getNewPreRecordCsShots(): Int {
        // Maps the maximum to the largest allowed pre-record count, for example 10 to 5. Any other
        // maximum gives 0, which leaves the picker unchanged.
        return when (ContParam.MaxCsShots.fromInt(maxCsShotsValue)) {
            ContParam.MaxCsShots.SHOTS_5 -> ContParam.PreRecordCsShots.SHOTS_3.intValue()
            ContParam.MaxCsShots.SHOTS_10 -> ContParam.PreRecordCsShots.SHOTS_5.intValue()
            ContParam.MaxCsShots.SHOTS_20 -> ContParam.PreRecordCsShots.SHOTS_15.intValue()
            ContParam.MaxCsShots.SHOTS_30 -> ContParam.PreRecordCsShots.SHOTS_25.intValue()
            else -> 0
        }
    }

    /**
     * 連写時最大保存枚数の変更時
     */
    private fun didUpdatemaxCsShots() {
        val newValue = getNewPreRecordCsShots()
        if (newValue == 0) {
            return
        }

        // Pre-record value currently selected, compared with the new cap below.
        val oldValue = getValue(preRecordCsShotsMap, preRecordCsShotsIdx)

        val newMap = linkedMapOf<Int, String>()
        // Copies entries in order up to and including the cap key. With cap 5 and an old value of
        // 15, the index moves to key 5's position. If the cap key is missing, every entry is
        // copied.
        for (value in preRecordCsShotsMap.entries.withIndex()) {
            newMap[value.value.key] = value.value.value

            if (newValue == value.value.key) {
                if (oldValue > value.value.key) {
                    //最大保存枚数変更で撮影前連写枚数を小さいほうに戻す場合、idxを差し替える
                    preRecordCsShotsIdx = value.index
                }
                break
            }
        }
        updatePreRecordCsShotsCell(newMap)
    }

    /**
     * 連写時最大保存枚数の変更時に、撮影前連写枚数のコンボボックスの要素を設定し直す
     */
    private fun updatePreRecordCsShotsCell(newMap: LinkedHashMap<Int, String>) {
        val key = resources.getStringArray(menuListKeyId!!)
        for (i in 0 until listView!!.count) {
            val item = listView!!.getItemAtPosition(i) as SettingItem
            if (item.picker.isEmpty().not() && item.key == key[PRE_RECORD_CS_SHOTS_NO]) {
                // The child index is the list position less the first visible position. A row
                // that is not laid out is skipped.
                val view = listView!!.getChildAt(i - listView!!.firstVisiblePosition) ?: continue

                val picker = view.findViewById<PickerView>(R.id.picker)
                // Sets the selection before the tabs change; the index stays within newMap because
                // a larger old value was moved down to the cap.
                picker.setSelectedItem(activity!!, preRecordCsShotsIdx)

                // コンボボックスの要素を設定し直す //
                if (newMap.size > picker.tabCount) {
                    newMap.entries.forEachIndexed { index, field ->
                        if (index >= picker.tabCount) {
                            Log.d(TAG, "it.value:" + field.value)
                            picker.addTab(picker.newTab().setText(field.value))
                        }
                    }
                }else{
                    repeat(picker.tabCount - newMap.size){
                        picker.removeTab(picker.getTabAt(picker.tabCount-1)!!)
                    }
                }
            }
        }

    }
}
