/*
 * Posted by ParamResetErrorAlertListener to the main looper, this dismisses that listener's
 * fragment.
 */
package jp.co.dradania.gzeye.ui.setting

internal class DismissParamResetErrorRunnable(private val listener: ParamResetErrorAlertListener) : Runnable {
    override fun run() {
        listener.fragment.dismiss()
    }
}
