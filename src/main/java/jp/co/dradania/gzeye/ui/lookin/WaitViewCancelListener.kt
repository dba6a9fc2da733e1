package jp.co.dradania.gzeye.ui.lookin

import android.view.View

import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.gzeye.R

class WaitViewCancelListener(private val activity: LookInActivity) : LookInWaitFragment.OnCancelButtonClickListener {

    /**
     * Handle cancel button click event of LookInWaitFragment
     */
    override fun onCancelClickButton() {
        // Hide main layout before finishing
        activity.needDisconnect = true
        activity.findViewById<View>(R.id.lookInLayout).visibility = View.GONE
        // finish() is posted rather than called, so it runs after the dismiss() the fragment makes
        // once this callback returns.
        HandlerUtil.postOnMainLooper(WaitViewCancelRunnable(activity))
    }
}
