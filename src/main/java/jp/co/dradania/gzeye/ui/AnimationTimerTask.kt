/*
 * Moves the back panel to its next layout on each timer tick. The index and a ConstraintSet cloned
 * from the layout are prepared on the timer thread, then posted through the handler so the
 * animated apply happens on the handler's thread.
 */
package jp.co.dradania.gzeye.ui

import android.os.Handler
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager

import java.util.TimerTask

internal class AnimationTimerTask(private val controller: MainActivity.BackPanelLayoutController, private val handler: Handler): TimerTask() {
    override fun run() {
        // Wraps with modulo, so with three layouts the index cycles 0, 1, 2, 0.
        controller.presentLayoutIndex = (controller.presentLayoutIndex + 1) % controller.backPanelLayouts.size
        val constraintSet = ConstraintSet()
        constraintSet.clone(controller.constraintLayout)
        controller.setupConstraintSetAsLayout(constraintSet, controller.presentLayoutIndex)
        handler.post {
            val transition = AutoTransition()
            transition.duration = 50
            TransitionManager.beginDelayedTransition(controller.constraintLayout as ViewGroup, transition)
            constraintSet.applyTo(controller.constraintLayout)
        }
    }
}
