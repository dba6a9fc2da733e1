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
		// Any single changed item counts as an update; an empty item list gives false.
		for (item in items) {
			if (item.isChanged) {
				return true
			}
		}
		return false
	}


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
				// Apply saves before running the event, so the event sees the saved values.
				fragment.setPositiveButtonListener { _, _ ->
					save()
					nextEvent(key) }
				fragment.setNegativeButton(R.string.discard)
				fragment.setNegativeButtonListener { _, _ -> nextEvent(key) }
				fragment.setNeutralButton(R.string.cancel)
				// Cancel closes the dialog and runs no event.
				fragment.setNeutralButtonListener { _, _ -> } // cancel
				fragment.showAlert(activity!!)
			} else {
				nextEvent(key)
			}
		}
	}

	/**
	 * Turns both auto transfer and location to the first select entry (index 0), used when
	 * location permission is not available. The location item must exist; a missing auto transfer
	 * item is skipped.
	 */
	private fun setAutoTransferAndLocationOff(){
		val changeAutoTransferItem = findItem(Constants.KEY_CHANGE_AUTO_TRANSFER)
		val changeLocation = findItem(Constants.KEY_LOCATION)
		val mAutoTransfer = Constants.SETTING_ITEM_CHANGE_AUTO_TRANSFER_SELECT_ITEMS[0]
		val mLocation = Constants.SETTING_ITEM_LOCATION_SELECT_ITEMS[0]

		run loop@ {
			// listOfNotNull(x).indexOf(x) is 0 for a non-null entry, so selectItem becomes 0.
			changeAutoTransferItem?.selectItem = listOfNotNull(mAutoTransfer).indexOf(mAutoTransfer)
			changeAutoTransferItem?.value = listOfNotNull(mAutoTransfer).get(0)

			changeLocation!!.selectItem = listOfNotNull(mLocation).indexOf(mLocation)
			changeLocation.value = listOfNotNull(mLocation).get(0)

			listAdapter?.notifyDataSetChanged()

		}
	}

	private inner class SelectedItemChangedListener : SettingListAdapter.OnSelectedItemChangedListener {
		override fun onSelectedItemChanged(item: SettingItem) {
			Log.i(TAG, "onSelectedItemChanged key=" + item.key)
			if (item.key == "KEY_CHANGE_AUTO_TRANSFER" || item.key == "KEY_LOCATION") {
				// Permission is requested only when switching on, and only if the activity
				// implements ActivityWithPermissionUtil; otherwise nothing happens.
				if (item.selectItem == 1) { // ON
					val activity = activity

					if (activity != null && activity is PermissionUtil.ActivityWithPermissionUtil) {
						// 権限チェック
						activity.requestPermissionAndRun(Manifest.permission.ACCESS_COARSE_LOCATION, object : PermissionUtil.PermissionRequestListener {
							override fun onReceiveResult(requestedPermissions: List<PermissionUtil.RequestedPermission?>?) {
								val requestedPermission = requestedPermissions?.firstOrNull()
								// A null or empty result list returns without changing any
								// setting.
								when (requestedPermission?.result ?: return) {
									PermissionUtil.RequestPermissionResult.REQUESTED_AND_GRANTED,
									PermissionUtil.RequestPermissionResult.ALREADY_GRANTED -> {
										// 何もしない
									}
									// On denial both settings are switched off, not just the one
									// the user changed.
									PermissionUtil.RequestPermissionResult.REQUESTED_AND_DENIED,
									PermissionUtil.RequestPermissionResult.REQUESTED_AND_NOT_REREQUESTABLE -> {
										setAutoTransferAndLocationOff()
									}
									// The dialog cannot be raised from here, so the user is sent
									// to the OS settings instead.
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
				// initDateSync holds the previous state, so the warning shows only when turning
				// sync off from on.
				if (item.selectItem == 0 && initDateSync){
					val fragment = AlertDialogFragment.newInstance()
					fragment.setTitle(R.string.alert)
					fragment.setMessage(R.string.camera_date_and_time_settings_are_not_synchronized_while_this_feature_is_turned_off_camera_date_and_time_settings_must_be_correct_to_enable_correct_recorded_image_storage_by_date_and_time)
					fragment.setPositiveButton(R.string.ok)
					fragment.setNegativeButton(R.string.cancel)
					// OK keeps the change; only Cancel calls dataSyncChange().
					fragment.setNegativeButtonListener { _: DialogInterface?, _: Int ->
						dataSyncChange()
					}
					fragment.showAlert(activity!!)
				}

				// Record the new state for the next change.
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
		override fun onResponse(response: HttpURLConnectionResponse?, jsonObject: JSONObject?, e: Exception?) {
			if (HttpURLConnectionResponse.isOK(response)) {
				val resp = CameraServiceApi.getResp(jsonObject)
				if (resp.isSuccess()) {
					cancelTimerAndDismissHud()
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

	private inner class FormatClickListener : DialogInterface.OnClickListener {
		override fun onClick(di: DialogInterface, i: Int) {
			showProcessingView(R.string.fmt_formating)
			GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_gz_j01_08)

			// SDフォーマット実行中はカメラ接続断の検出を停止
			cameraLostReceiver?.unregister(activity)
			sdFormat()
			// Kept in timer so it can be cancelled once the format ends or fails.
			timer = Timer()
			timer!!.schedule(object : TimerTask() {
				override fun run() {
					// Polls at 250 ms, 1250 ms, 2250 ms and so on; the check runs through handler,
					// not on the timer thread.
					handler.post { confirmFinishSdFormat() }

				}
			}, 250, 1000) // 250ms後に開始し1000ms間隔で繰り返す
		}
	}

	internal inner class SdFormatCompletionHandler :
		JsonHttpURLConnectionTask.CompletionHandler {
		override fun onResponse(response: HttpURLConnectionResponse?, jsonObject: JSONObject?, e: Exception?) {
			if (HttpURLConnectionResponse.isOK(response)) {
				val resp = CameraServiceApi.getResp(jsonObject)
				if (resp.isSuccess()) {
					cancelTimerAndDismissHud()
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

	private inner class TabSelectedListener internal constructor(
		private val item: SettingItem,
		private val location: Ref.IntRef
	) : TabLayout.OnTabSelectedListener {
		override fun onTabSelected(tab: TabLayout.Tab) {
			// Only the location item reacts to tab changes.
			if (item.key == "KEY_LOCATION") {
				if (location.element != 1 && tab.position == 1) {
					val instance = LocationMonitor.getInstance()
					// 位置情報設定の変更を促す (リクエストコード 1001)
					instance?.promptTheUserToChangeLocationSettings(activity, 1001)
					// Location updates start only when a camera is paired; the settings prompt is
					// shown either way.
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
