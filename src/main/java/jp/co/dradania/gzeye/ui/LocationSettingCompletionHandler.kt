/*
 * Applies the JSON reply to a location setting request. A nonzero resp turns geotag embedding on
 * and starts location updates only if a camera is paired. Zero turns embedding off and stops
 * updates.
 */
package jp.co.dradania.gzeye.ui

import jp.co.dradania.exilimcore.http.HttpURLConnectionResponse
import jp.co.dradania.exilimcore.http.JsonHttpURLConnectionTask
import jp.co.dradania.exilimcore.preferences.Pref
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil
import jp.co.dradania.exilimcore.util.LocationUpdater

import org.json.JSONObject

internal class LocationSettingCompletionHandler(private val receiver: MainActivity.ConnectionOkReceiver) : JsonHttpURLConnectionTask.CompletionHandler {
    override fun onResponse(response: HttpURLConnectionResponse?, jsonObject: JSONObject?, e: Exception?) {
        // A non-OK response leaves the stored setting and the updater as they are.
        if (!HttpURLConnectionResponse.isOK(response)) {
            return
        }
        val resp = jsonObject!!.getInt("resp")
        SharedPreferencesUtil.instance().set(Pref.EMBED_GEOTAG, resp != 0)
        if (resp == 0) {
            LocationUpdater.getInstance().stop()
            return
        }
        // With no app, the preference is already saved but the updater is left unchanged.
        val app = receiver.activity.app ?: return
        if (app.hasPairingCamera()) {
            LocationUpdater.getInstance().start()
        } else {
            LocationUpdater.getInstance().stop()
        }
    }
}
