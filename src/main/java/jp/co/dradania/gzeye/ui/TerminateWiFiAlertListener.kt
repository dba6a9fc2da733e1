/*
 * Handles a dialog button press by turning off WiFi on the first listed camera and then showing
 * the terminated-with-camera alert. When the activity's operation device is APP, it first sends a
 * change-operation-device request, waits half a second on a background thread, and only then sends
 * the WiFi-off request; otherwise it sends WiFi-off directly. Each request's callback ignores the
 * response, data and exception, so the alert is shown whether or not the request failed.
 */
package jp.co.dradania.gzeye.ui

import android.content.DialogInterface
import android.os.AsyncTask
import jp.co.dradania.exilimcore.camera.CameraListManager
import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask
import jp.co.dradania.exilimcore.util.ThreadUtil
import org.json.JSONObject

/**
 * A [DialogInterface.OnClickListener] for terminating WiFi.
 */
internal class TerminateWiFiAlertListener(
        private val activity: MainActivity
) : DialogInterface.OnClickListener {

    /**
     * Proceeds to turn WiFi of the camera off and show a [AlertDialog] of WiFi termination.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        // With no camera manager available the click does nothing; the button index is never
        // consulted.
        val manager = CameraListManager.instance().firstCameraManager() ?: return

        if (activity.operationDevice == MainActivity.OperationDevice.APP) {
            manager.api.changeOperationDevice(object: JsonHttpURLConnectionTask.CompletionHandler {
                override fun onResponse(
                        inResponse: HttpURLConnectionResponse?,
                        inResponseData: JSONObject?,
                        inException: Exception?
                ) {

                    // The pause runs in doInBackground so it does not block the calling thread;
                    // the WiFi-off request is sent from onPostExecute, after the 500 ms sleep.
                    object: AsyncTask<Void, Int, Void>() {
                        override fun doInBackground(vararg inParams: Void): Void? {
                            ThreadUtil.sleep(500L)
                            return null
                        }

                        override fun onProgressUpdate(vararg values: Int?) { }

                        override fun onPostExecute(v: Void?) {
                            manager.api.wifiOff(object: JsonHttpURLConnectionTask.CompletionHandler {
                                override fun onResponse(
                                        inResponse: HttpURLConnectionResponse?,
                                        inResponseData: JSONObject?,
                                        inException: Exception?
                                ) {

                                    activity.showTerminatedWithCamera()
                                }
                            })
                        }
                    }.execute()
                }
            })

        } else {
            // Without the APP operation device, no change-operation-device request or delay comes
            // before the WiFi-off call.
            manager.api.wifiOff(object: JsonHttpURLConnectionTask.CompletionHandler {
                override fun onResponse(
                        inResponse: HttpURLConnectionResponse?,
                        inResponseData: JSONObject?,
                        inException: Exception?
                ) {

                    activity.showTerminatedWithCamera()
                }
            })
        }
    }
}
