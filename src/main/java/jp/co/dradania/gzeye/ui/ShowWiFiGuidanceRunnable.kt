/*
 * Opens the Wi-Fi connect guidance in the dismiss handler's appMode when the connection times out.
 */
package jp.co.dradania.gzeye.ui

internal class ShowWiFiGuidanceRunnable(private val owner: ConnectingViaWiFiDismissHandler) : Runnable {
    override fun run() {
        owner.activity.showWiFiConnectGuidanceViewController(owner.appMode)
    }
}
