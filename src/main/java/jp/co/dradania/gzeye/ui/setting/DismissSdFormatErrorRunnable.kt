/*
 * Posted by SdFormatErrorAlertListener to the main looper, this dismisses that listener's
 * fragment.
 */
package jp.co.dradania.gzeye.ui.setting

internal class DismissSdFormatErrorRunnable(private val listener: SdFormatErrorAlertListener) : Runnable {
    override fun run() {
        listener.fragment.dismiss()
    }
}
