/*
 * Reacts to the first result of the permission request made before camera registration. A grant
 * clears the request flag and opens registration. A denial shows an error dialog whose buttons ask
 * again, open the OS settings, or give up and record registration as completed.
 */
package jp.co.dradania.gzeye.ui

import jp.co.dradania.exilimcore.runtimepermission.PermissionUtil

import jp.co.dradania.gzeye.app.AppPreferences

internal class CameraRegistrationPermissionListener(private val activity: MainActivity) : PermissionUtil.PermissionRequestListener {
    override fun onReceiveResult(requestedPermissions: List<PermissionUtil.RequestedPermission>?) {
        // A null or empty result list returns here without clearing isRequestingPermissions.
        val permissionResult = requestedPermissions?.firstOrNull()?.result ?: return
        when (permissionResult) {
            PermissionUtil.RequestPermissionResult.ALREADY_GRANTED, PermissionUtil.RequestPermissionResult.REQUESTED_AND_GRANTED -> {
                activity.isRequestingPermissions = false
                activity.showCameraRegistration()
            }
            // Denied but still askable, so the dialog's action re-runs the check through
            // checkPermissionAndShowCameraRegistration.
            PermissionUtil.RequestPermissionResult.REQUESTED_AND_DENIED -> activity.showErrorDialogForAccessLocationInfoToRegisterCamera(requestAgainListener, dismissListener)
            // The system will no longer show the request, so the dialog's action sends the user to
            // the OS settings instead.
            PermissionUtil.RequestPermissionResult.NOT_REQUESTABLE, PermissionUtil.RequestPermissionResult.REQUESTED_AND_NOT_REREQUESTABLE -> activity.showErrorDialogForAccessLocationInfoToRegisterCamera(openOsSettingsListener, dismissListener2)
            else -> {
            }
        }
    }

    /**
     * Each getter builds a new lambda on every access. The dismiss lambdas clear the request flag
     * and store CAMERA_REGISTRATION_COMPLETED as true.
     */
    private val requestAgainListener: () -> Unit
        get() = { activity.checkPermissionAndShowCameraRegistration() }
    private val dismissListener: () -> Unit
        get() = {
            activity.isRequestingPermissions = false
            AppPreferences.CAMERA_REGISTRATION_COMPLETED.set(true)
        }
    private val openOsSettingsListener: () -> Unit
        get() = {
            activity.isRequestingPermissions = false
            activity.startOsSettingsActivity()
        }
    private val dismissListener2: () -> Unit
        get() = {
            activity.isRequestingPermissions = false
            AppPreferences.CAMERA_REGISTRATION_COMPLETED.set(true)
        }
}
