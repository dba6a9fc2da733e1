/*
 * Second resume step, posted by ResumeStartRunnable. It refreshes the operation device, the Wi-Fi
 * and main buttons, the camera manager check and the location, and then, only when
 * willRequestPermission is set, may go on to camera registration.
 */
package jp.co.dradania.gzeye.ui

import jp.co.dradania.gzeye.app.AppPreferences

internal class ResumeAfterStartRunnable(private val owner: ResumeStartRunnable) : Runnable {
    override fun run() {
        owner.activity.resetOperationDevice()
        owner.activity.updateWiFiButton()
        owner.activity.updateMainButtons()
        owner.activity.onCheckCameraManager()
        owner.activity.updateLocation()
        if (owner.willRequestPermission) {
            val app = owner.activity.app
            // The storage permission check runs only if it has not yet run since start, and
            // registration waits for its callback. With no app, or once the check has run,
            // registration is checked at once, and only while CAMERA_REGISTRATION_COMPLETED is
            // false.
            if (app != null && !app.didCheckPermissionForStorageAccessJustAfterStarting) {
                owner.activity.checkPermissionForStorageAccess {
                    if (!AppPreferences.CAMERA_REGISTRATION_COMPLETED.get()) {
                        owner.activity.checkPermissionAndShowCameraRegistration()
                    }
                }
            } else {
                if (!AppPreferences.CAMERA_REGISTRATION_COMPLETED.get()) {
                    owner.activity.checkPermissionAndShowCameraRegistration()
                }
            }
        }
    }
}
