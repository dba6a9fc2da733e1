/*
 * Applies the camera's reply to a settings request to the settings screen. After a successful
 * response, the JSON is stored on the fragment as initValues. Then every row of the fragment's
 * list view is walked, and each picker row is set from the JSON field that matches its key. Camera
 * values become picker positions through fragment.getIndex. When the response, the camera status
 * or the JSON fails, the method returns early, leaving both initValues and the screen as they
 * were.
 */
package jp.co.dradania.gzeye.ui.setting

import android.util.Log
import android.view.View
import com.google.android.material.tabs.TabLayout
import jp.co.dradania.exilimcore.camera.CameraServiceApi
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.common.PickerView
import jp.co.dradania.gzeye.ui.common.SettingItem
import org.json.JSONObject

/**
 * 設定値を反映する
 */
internal class GetSettingsCompletionHandler(private val fragment: SettingFragment) : JsonHttpURLConnectionTask.CompletionHandler {

    override fun onResponse(response: HttpURLConnectionResponse?, json: JSONObject?, e: Exception?): Unit {
        // All three checks must pass before anything is touched, so a failed request leaves the
        // earlier initValues in place.
        if (!HttpURLConnectionResponse.isOK(response) || !CameraServiceApi.isRespOK(json) || json == null) {
            // 何かエラーがある場合は終了
            return
        }

        Log.d(SettingFragment.TAG, "getSettings=" + json.toString())

        // 取得した設定値を保持
        fragment.initValues = json

        // 設定を画面反映
        for (i in 0 until fragment.listView!!.getCount()) {
            // Each row item is cast to SettingItem, so a row holding any other type would throw a
            // ClassCastException.
            val settingItem = fragment.listView!!.getItemAtPosition(i) as SettingItem
            // Rows without picker entries have no picker to update and are skipped.
            if (settingItem.picker.isEmpty()) {
                continue
            }
            val v = fragment.rowView(i).findViewById<View>(R.id.picker) as PickerView
            // Keys map to these JSON fields: volume, autoTransferEnabled, autoTransferSize,
            // rotate, location and led. Rows with any other key are left as they are. Because
            // getInt throws a JSONException when a field is missing or not a number, that would
            // stop the rows that come after it.
            when (settingItem.key) {
                "KEY_CAMERA_VOLUME" -> {
                    v.setSelectedItem(fragment.activity!!, fragment.getIndex(settingItem.picker, json.getInt("volume")))
                }
                "KEY_CHANGE_AUTO_TRANSFER" -> {
                    // The camera's real index is saved before the override below, so the fragment
                    // keeps it even when the picker shows 0.
                    fragment.autoTransferEnabledIndexValue = fragment.getIndex(settingItem.picker, json.getInt("autoTransferEnabled"))

                    var autoTransferEnabledIndex = fragment.autoTransferEnabledIndexValue
                    // While auto transfer is not enabled, the picker shows index 0. For example,
                    // if the camera reports a value that maps to index 2, the field holds 2 but
                    // the picker shows 0.
                    if (!fragment.isEnabledAutoTransferEnabled) {
                        autoTransferEnabledIndex = 0
                    }
                    v.setSelectedItem(fragment.activity!!, autoTransferEnabledIndex)
                }
                "KEY_RESIZE_SENDING" -> {
                    v.setSelectedItem(fragment.activity!!, fragment.getIndex(settingItem.picker, json.getInt("autoTransferSize")))
                }
                "KEY_ROTATE_LOCK" -> {
                    v.setSelectedItem(fragment.activity!!, fragment.getIndex(settingItem.picker, json.getInt("rotate")))
                }
                "KEY_LOCATION" -> {
                    // A one-element array lets the anonymous tab listener below overwrite the
                    // value captured here.
                    val selectedLocationValue = intArrayOf(0)
                    selectedLocationValue[0] = json.getInt("location")
                    v.setSelectedItem(fragment.activity!!, fragment.getIndex(settingItem.picker, selectedLocationValue[0]))
                    // 選択中の位置情報設定を保持する
                    v.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                        override fun onTabSelected(tab: TabLayout.Tab) {
                            // The tab position is shifted by one before the lookup, so the tab at
                            // position 0 is looked up with the value 1.
                            selectedLocationValue[0] = fragment.getIndex(settingItem.picker, tab.position + 1)
                        }

                        override fun onTabUnselected(tab: TabLayout.Tab) {
                        }

                        override fun onTabReselected(tab: TabLayout.Tab) {
                        }
                    })
                }
                "KEY_LED" -> {
                    // The LED row follows the same value-to-index lookup as volume, resize and
                    // rotate.
                    v.setSelectedItem(fragment.activity!!, fragment.getIndex(settingItem.picker, json.getInt("led")))
                }
            }
        }
    }
}
