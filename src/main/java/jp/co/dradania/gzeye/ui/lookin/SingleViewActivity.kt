package jp.co.dradania.gzeye.ui.lookin

import android.app.Activity
import android.content.Intent

import jp.co.dradania.exilimcore.camera.CameraAddressInfo

/**
 * 画像詳細表示.
 */
fun showSingleViewActivity(from: Activity, pos: Int, count: Int, address: CameraAddressInfo, fromRemoteCapture: Boolean, requestCode: Int = -1) {
    val intent = Intent(from, SingleViewActivity::class.java)
    // These extra keys must match the ones SingleViewActivity reads, including the
    // "ROM_REMOTE_CAPTURE" spelling.
    intent.putExtra("SELECTED_ITEM_NO", pos)
    intent.putExtra("COUNT", count)
    intent.putExtra("ADDRESS", address)
    intent.putExtra("ROM_REMOTE_CAPTURE", fromRemoteCapture)
    // With the default requestCode of -1, no result is delivered back to the caller.
    from.startActivityForResult(intent, requestCode)
}
