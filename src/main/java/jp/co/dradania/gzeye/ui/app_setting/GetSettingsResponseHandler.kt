/*
 * Applies a camera settings JSON reply to the setting list. On a successful HTTP and camera reply
 * it saves the JSON in fragment.initValues. It then walks every row and, for each row with picker
 * entries, sets that row's PickerView to the index fragment.getIndex finds for the matching JSON
 * field. Auto transfer also records its index on the fragment, and location hands a shared IntRef
 * to a LocationTabListener.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.util.Log
import android.view.View
import jp.co.dradania.exilimcore.camera.CameraServiceApi
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.common.PickerView
import jp.co.dradania.gzeye.ui.common.SettingItem
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class GetSettingsResponseHandler(private val fragment: SettingFragment) :
    JsonHttpURLConnectionTask.CompletionHandler {
    override fun onResponse(
        response: HttpURLConnectionResponse?,
        json: JSONObject,
        exception: Exception?
    ) {
        // 取得できない場合は何もしない
        if (HttpURLConnectionResponse.isOK(response) && CameraServiceApi.isRespOK(json)) {
            Log.d(SettingFragment.TAG, "getSettings=$json")
            // This is stored before any row is touched, so it holds the reply even if a later
            // getInt throws.
            fragment.initValues = json
            // Runs over all adapter rows, visible or not, and does nothing on an empty list.
            for (i in 0..fragment.listView!!.count - 1) {
                val item = fragment.listView!!.getItemAtPosition(i) as SettingItem
                if (item.picker.size > 0) {
                    // A row off screen has no child view; a row view from the adapter stores its selection.
                    val child = fragment.listView!!.getChildAt(i - fragment.listView!!.firstVisiblePosition)
                        ?: fragment.listView!!.adapter.getView(i, null, fragment.listView!!)
                    // The picker comes from whichever view was found above. For example, with
                    // firstVisiblePosition 3, row 5 is child 2. Row 1 asks for child -2, gets null
                    // and uses a fresh adapter view.
                    val pickerView =
                        child.findViewById<View>(R.id.picker) as PickerView

                    val key = item.key

                    // Each branch reads one field with getInt, which throws if the field is
                    // absent. Rows with other keys keep their current selection.
                    if (key == SettingFragment.KEY_LED) {
                        pickerView.setSelectedItem(
                            fragment.activity,
                            fragment.getIndex(item.picker, json.getInt("led"))
                        )
                    } else if (key == SettingFragment.KEY_ROTATE_LOCK) {
                        pickerView.setSelectedItem(
                            fragment.activity,
                            fragment.getIndex(item.picker, json.getInt("rotate"))
                        )
                    } else if (key == SettingFragment.KEY_CAMERA_VOLUME) {
                        pickerView.setSelectedItem(
                            fragment.activity,
                            fragment.getIndex(item.picker, json.getInt("volume"))
                        )
                    } else if (key == SettingFragment.KEY_CHANGE_AUTO_TRANSFER) {
                        // The real index is kept on the fragment even when the picker shows 0
                        // below.
                        fragment.autoTransferEnabledIndexValue =
                            fragment.getIndex(item.picker, json.getInt("autoTransferEnabled"))

                        // if auto transfer is disabled, change set value to 0
                        var value = fragment.autoTransferEnabledIndexValue
                        if (!fragment.isEnabledAutoTransferEnabled) {
                            value = 0
                        }

                        pickerView.setSelectedItem(fragment.activity, value)
                    } else if (key == SettingFragment.KEY_RESIZE_SENDING) {
                        pickerView.setSelectedItem(
                            fragment.activity,
                            fragment.getIndex(item.picker, json.getInt("autoTransferSize"))
                        )
                    } else if (key == SettingFragment.KEY_LOCATION) {
                        // The location value sits in a mutable IntRef so this code and the
                        // LocationTabListener added below share one holder.
                        val index = Ref.IntRef()
                        index.element = json.getInt("location")
                        pickerView.setSelectedItem(
                            fragment.activity,
                            fragment.getIndex(item.picker, index.element)
                        )
                        pickerView.addOnTabSelectedListener(
                            LocationTabListener(this, item, index)
                        )
                    }
                }
            }
        }
    }
}
