/*
 * Sleeps 500 ms on a background thread, then on the main thread asks the first camera manager's
 * API to turn Wi-Fi off, reporting to ChangeOperationDeviceWifiOffHandler.
 */
package jp.co.dradania.gzeye.ui

import android.os.AsyncTask
import jp.co.dradania.exilimcore.camera.CameraListManager
import jp.co.dradania.exilimcore.util.ThreadUtil

class ChangeOperationDeviceDismissTask(
        val owner: ChangeOperationDeviceDismissHandler
) : AsyncTask<Void, Int, Void>() {

    override fun doInBackground(vararg inParams: Void): Void? {
        ThreadUtil.sleep(500)
        return null
    }

    override fun onProgressUpdate(vararg values: Int?) {
    }

    override fun onPostExecute(inParam: Void?) {
        // With no first camera manager no request is made, so no alert appears and
        // completionHandler never runs.
        CameraListManager.instance().firstCameraManager()?.let {
            it.api.wifiOff(ChangeOperationDeviceWifiOffHandler(this))
        }
    }

}
