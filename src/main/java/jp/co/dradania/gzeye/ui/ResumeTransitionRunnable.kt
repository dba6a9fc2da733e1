/*
 * Makes the three main buttons visible and animates the layout into the constant constraint set
 * with a 150 ms AutoTransition. ResumeConstraintRunnable then applies the set again on the given
 * handler 250 ms later.
 */
package jp.co.dradania.gzeye.ui

import android.os.Handler
import android.view.View
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager

internal class ResumeTransitionRunnable(
        val activity: MainActivity,
        private val handler: Handler
) : Runnable {

    override fun run() {
        val transition = AutoTransition()
        activity.lookinButton?.visibility = View.VISIBLE
        activity.remoteButton?.visibility = View.VISIBLE
        activity.cameraButton?.visibility = View.VISIBLE
        transition.duration = 150
        // Throws if constraintLayout is null, while a null button is skipped by the safe calls
        // above.
        TransitionManager.beginDelayedTransition(activity.constraintLayout!!, transition)
        activity.constantConstraintSet.applyTo(activity.constraintLayout)

        // 保険で0.25秒後にもtransitionを適用させる
        handler.postDelayed(ResumeConstraintRunnable(this), 250)
    }
}
