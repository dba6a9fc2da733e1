/*
 * Finishes the activity once the wait view's cancel posts it.
 */
package jp.co.dradania.gzeye.ui.lookin

class WaitViewCancelRunnable(private val activity: LookInActivity) : Runnable {

    override fun run() {
        activity.finish()
    }
}
