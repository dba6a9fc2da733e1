/*
 * Handles the result of the storage permission check made right after start-up, then runs
 * taskAfterCheck. Granted, denied and no-longer-askable results all mark the check as done and
 * continue. A not-requestable result first shows a dialog whose Allow button opens the OS settings
 * and whose Cancel button continues as the other results do.
 */
package jp.co.dradania.gzeye.ui


import jp.co.dradania.exilimcore.runtimepermission.PermissionUtil
import jp.co.dradania.exilimcore.util.AlertDialogFragment
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.gzeye.R

internal class StorageAccessPermissionListener(private val activity: MainActivity, private val taskAfterCheck: () -> Unit) : PermissionUtil.PermissionRequestListener {
    override fun onReceiveResult(requestedPermissions: List<PermissionUtil.RequestedPermission>?) {
        // An empty result list returns without running taskAfterCheck.
        val permissionResult = requestedPermissions?.firstOrNull()?.result ?: return
        when (permissionResult) {
            PermissionUtil.RequestPermissionResult.ALREADY_GRANTED, PermissionUtil.RequestPermissionResult.REQUESTED_AND_GRANTED, PermissionUtil.RequestPermissionResult.REQUESTED_AND_DENIED, PermissionUtil.RequestPermissionResult.REQUESTED_AND_NOT_REREQUESTABLE -> {
                activity.app?.didCheckPermissionForStorageAccessJustAfterStarting = true
                // Clearing the flag and running the task are posted to the main looper, so both
                // happen on the main thread.
                HandlerUtil.postOnMainLooper {
                    activity.isRequestingPermissions = false
                    taskAfterCheck()
                }
            }
            PermissionUtil.RequestPermissionResult.NOT_REQUESTABLE -> {
                val dialogFragment = AlertDialogFragment.newInstance()
                dialogFragment.setMessage(R.string.storage_access_is_not_allowed)
                dialogFragment.setPositiveButton(R.string.allow)
                dialogFragment.setNegativeButton(R.string.cancel)
                // Allow neither marks the check as done nor runs taskAfterCheck. It only clears
                // the request flag and opens the settings.
                dialogFragment.setPositiveButtonListener { _, _ ->
                    activity.isRequestingPermissions = false
                    activity.startOsSettingsActivity()
                }
                dialogFragment.setNegativeButtonListener { _, _ ->
                    activity.app?.didCheckPermissionForStorageAccessJustAfterStarting = true
                    HandlerUtil.postOnMainLooper {
                        activity.isRequestingPermissions = false
                        taskAfterCheck()
                    }
                }
                dialogFragment.showAlert(activity)
            }
            else -> {
            }
        }
    }
}
