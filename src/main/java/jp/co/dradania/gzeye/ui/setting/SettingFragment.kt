/*
 * Tracks a list of setting items: it reports whether any item has changed, and it can reset the
 * auto-transfer and location items to their first choices. Its tab listener responds to tab
 * selections on the location item by asking the user to change location settings and by starting
 * or stopping location updates. The listener stores its state in a shared Ref.IntRef, so every
 * holder of that reference sees its writes.
 */
package jp.co.dradania.gzeye.ui.setting

import android.Manifest
import android.util.Log
import android.content.DialogInterface

import com.google.android.material.tabs.TabLayout

import java.util.Timer
import java.util.TimerTask

import jp.co.dradania.exilimcore.camera.CameraServiceApi
import jp.co.dradania.exilimcore.camera.params.Resp
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask
import jp.co.dradania.exilimcore.runtimepermission.PermissionUtil
import jp.co.dradania.exilimcore.util.AlertDialogFragment
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.exilimcore.util.LocationMonitor
import jp.co.dradania.exilimcore.util.LocationUpdater
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.common.SettingItem

import kotlin.jvm.internal.Ref

import org.json.JSONObject

class SettingFragment: BaseFragment(), AlertDialogFragment.Owner {

	/**
	 * 入力チェック
	 * @return true..更新あり, false..更新なし
	 */
	private fun checkChangeItem(): Boolean {
		// Returns at the first changed item, so an empty list gives false.
		for (item in items) {
			if (item.isChanged) {
				return true
			}
		}
		return false
	}



	private fun setAutoTransferAndLocationOff(){
		val changeAutoTransferItem = findItem(Constants.KEY_CHANGE_AUTO_TRANSFER)
		val changeLocation = findItem(Constants.KEY_LOCATION)
		val mAutoTransfer = Constants.SETTING_ITEM_CHANGE_AUTO_TRANSFER_SELECT_ITEMS[0]
		val mLocation = Constants.SETTING_ITEM_LOCATION_SELECT_ITEMS[0]

		run loop@ {
			// A one-element listOfNotNull gives index 0 for a non-null choice and -1 for null; in
			// the null case, get(0) on the next line throws on the empty list.
			changeAutoTransferItem?.selectItem = listOfNotNull(mAutoTransfer).indexOf(mAutoTransfer)
			changeAutoTransferItem?.value = listOfNotNull(mAutoTransfer).get(0)

			// Unlike the auto-transfer item, this item is force-unwrapped, so a missing location
			// item throws here.
			changeLocation!!.selectItem = listOfNotNull(mLocation).indexOf(mLocation)
			changeLocation.value = listOfNotNull(mLocation).get(0)

			// Redraws the list so the reset selections appear.
			listAdapter?.notifyDataSetChanged()

		}
	}



	//region フォーマット関連


	private inner class TabSelectedListener internal constructor(
		private val item: SettingItem,
		private val location: Ref.IntRef
	) : TabLayout.OnTabSelectedListener {
		override fun onTabSelected(tab: TabLayout.Tab) {
			if (item.key == "KEY_LOCATION") {
				// With element 0, picking tab 1 prompts the user and may start updates. With
				// element 1, or with any other tab, element is set to 0 and updates stop.
				if (location.element != 1 && tab.position == 1) {
					val instance = LocationMonitor.getInstance()
					// 位置情報設定の変更を促す (リクエストコード 1001)
					instance?.promptTheUserToChangeLocationSettings(activity, 1001)
					// Updates start only when a camera is paired.
					if (app!!.hasPairingCamera()) {
						LocationUpdater.getInstance().start()
					}
				} else {
					location.element = 0
					LocationUpdater.getInstance().stop()
				}
			}
		}

		override fun onTabUnselected(tab: TabLayout.Tab) {}
		override fun onTabReselected(tab: TabLayout.Tab) {}
	}

	//endregion
}
