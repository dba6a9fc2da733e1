/*
 * Responds to a changed selection for two groups of keys. Turning auto-transfer or location on
 * asks the activity for coarse location permission, and if it is refused, both settings are
 * switched off. For date sync, turning it off after it was on shows a warning whose Cancel calls
 * dataSyncChange, and initDateSync then follows the new selection.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.Manifest.permission
import android.util.Log
import jp.co.dradania.exilimcore.runtimepermission.PermissionUtil
import jp.co.dradania.exilimcore.util.AlertDialogFragment
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.change_device.SettingListAdapter
import jp.co.dradania.gzeye.ui.common.SettingItem

internal class SelectedItemListener(private val settingFragment: SettingFragment) : SettingListAdapter.OnSelectedItemChangedListener {
    /**
     * 各種変更時のイベントを取得し変更が必要な個所を表示 or サービスを処理
     */
    override fun onSelectedItemChanged(item: SettingItem) {
        Log.i(SettingFragment.TAG, "onSelectedItemChanged key=" + item.key)

        // Permission is requested only when selectItem is 1. If the activity is not an
        // ActivityWithPermissionUtil, the as? cast gives null and no request is made.
        if (item.key == SettingFragment.KEY_CHANGE_AUTO_TRANSFER || item.key == SettingFragment.KEY_LOCATION) {
            //AutoTransfer or Locationの変更をONしようとした時にLocation権限を確認
            if (item.selectItem == 1) {
                (settingFragment.activity as? PermissionUtil.ActivityWithPermissionUtil)?.requestPermissionAndRun(permission.ACCESS_COARSE_LOCATION, object : PermissionUtil.PermissionRequestListener {
                    override fun onReceiveResult(permissionList: List<PermissionUtil.RequestedPermission>?) {
                        // Only the first result is read because one permission is requested; a
                        // null or empty list matches no branch and leaves the setting on.
                        when (permissionList?.firstOrNull()?.result){
                            // When the permission is granted there is nothing to undo, so the
                            // selection stays on.
                            PermissionUtil.RequestPermissionResult.REQUESTED_AND_GRANTED, PermissionUtil.RequestPermissionResult.ALREADY_GRANTED -> {
                            }
                            PermissionUtil.RequestPermissionResult.REQUESTED_AND_DENIED, PermissionUtil.RequestPermissionResult.REQUESTED_AND_NOT_REREQUESTABLE -> {
                                settingFragment.setAutoTransferAndLocationOff()
                            }
                            // When the result is NOT_REQUESTABLE, both settings are switched off
                            // and a dialog opens; its Allow button opens the OS settings screen,
                            // and Cancel just closes it.
                            PermissionUtil.RequestPermissionResult.NOT_REQUESTABLE -> {
                                // GPSを許可するか確認し、許可に遷移する
                                settingFragment.setAutoTransferAndLocationOff()
                                val alertDialog = AlertDialogFragment.newInstance()
                                alertDialog.setTitle(R.string.location_services_are_not_enabled)
                                alertDialog.setMessage(R.string.this_app_is_not_allowed_to_use_location_services_enable_location_services)
                                alertDialog.setPositiveButton(R.string.allow)
                                alertDialog.setNegativeButton(R.string.cancel)
                                alertDialog.setPositiveButtonListener { dialog, which -> PermissionUtil.startOsSettingsActivity(settingFragment.activity) }
                                alertDialog.showAlert(settingFragment.activity)
                            }
                        }
                    }
                })
            }
        }
        //DateSync 変更時に確認警告
        if (item.key == SettingFragment.KEY_DATE_SYNC) {

            //初回選択時スルー
            if (item.selectItem == 0 && settingFragment.initDateSync) {
                //OFF選択 警告表示
                val alertDialog = AlertDialogFragment.newInstance()
                // For example, with initDateSync true and selectItem 0, the warning appears and
                // the flag becomes false, so a second 0 shows nothing.
                alertDialog.setTitle(R.string.alert)
                alertDialog.setMessage(R.string.camera_date_and_time_settings_are_not_synchronized_while_this_feature_is_turned_off_camera_date_and_time_settings_must_be_correct_to_enable_correct_recorded_image_storage_by_date_and_time)

                alertDialog.setPositiveButton(R.string.ok)
                alertDialog.setNegativeButton(R.string.cancel)

                // Cancel calls dataSyncChange; OK has no listener and keeps the OFF choice.
                alertDialog.setNegativeButtonListener { dialog, which ->
                    //OFFキャンセル時
                    settingFragment.dataSyncChange()
                }

                //警告ダイアログを表示
                alertDialog.showAlert(settingFragment.activity)

            }

            //select を判断
            settingFragment.initDateSync = if (item.selectItem == 1) {
                //ON I/Oフラグを更新
                true
            } else {
                //OFF I/Oフラグを更新
                false
            }
        }


    }
}
