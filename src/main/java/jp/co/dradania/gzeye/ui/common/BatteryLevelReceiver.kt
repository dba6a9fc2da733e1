/*
 * Turns camera and network broadcasts into battery-indicator updates. Each handled intent sets the
 * shared UnderStatusBar.isConnecting flag and tells the CallBack whether to show the battery
 * image, and battery-info intents also pass on the reported level. The receiver gets these actions
 * only once it is registered with the filter, and the callback is fixed at construction.
 */
package jp.co.dradania.gzeye.ui.common

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.RelativeLayout

import jp.co.dradania.exilimcore.camera.params.BatteryLevel
import jp.co.dradania.exilimcore.util.BroadcastReceiverWithFilter

/**
 * BatteryLevelReceiver
 */
open class BatteryLevelReceiver(var mRelativeLayout: RelativeLayout,
                                callBack : CallBack) : BroadcastReceiverWithFilter() {
    /**
     * バッテリーUI更新コールバック
     */
    interface CallBack {
        /**
         * バッテリーレベル更新
         *
         * @param inBatteryLevel BatteryLevel
         */
        fun updateBatteryLevel(inBatteryLevel: BatteryLevel)

        /**
         * バッテリー表示更新
         */
        fun setBetteryLevelImageVisible(isVisible : Boolean)
    }

    private val onReceiveCallback: CallBack = callBack

    override fun onReceive(inContext: Context, inIntent: Intent) {
        when (inIntent.action) {
            "BATTERY_INFO" -> {
                // バッテリーレベル更新
                UnderStatusBar.isConnecting = true
                // The cast throws if the extra is missing or is not a BatteryLevel. The flag is
                // set before the callbacks run, so they already see the connected state.
                onReceiveCallback.updateBatteryLevel(inIntent.getSerializableExtra("BATTERY_LEVEL") as BatteryLevel)
                onReceiveCallback.setBetteryLevelImageVisible(true)
            }
            "CAMERA_LOST" -> {
                // バッテリーレベル非表示
                onReceiveCallback.setBetteryLevelImageVisible(false)
                UnderStatusBar.isConnecting = false
            }
            "jp.co.dradania.gzeye.service.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED" -> {
                // Only a disconnect hides the indicator, and a missing extra counts as
                // disconnected. A reconnect changes nothing until the next BATTERY_INFO arrives.
                if (!inIntent.getBooleanExtra("IS_CONNECTED", false)) {
                    onReceiveCallback.setBetteryLevelImageVisible(false)
                    UnderStatusBar.isConnecting = false
                }
            }
        }
    }

    override fun filter(): IntentFilter {
        return filterWithActions(
                "BATTERY_INFO",
                "CAMERA_LOST",
                "jp.co.dradania.gzeye.service.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED",
                "CONNECTION_STATUS_CHANGED"
        )
    }
}
