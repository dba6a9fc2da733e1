/*
 * Reapplies the activity's constant constraint set to the layout with no transition of its own.
 */
package jp.co.dradania.gzeye.ui

internal class ResumeConstraintRunnable(private val owner: ResumeTransitionRunnable) : Runnable {
    override fun run() {
        owner.activity.constantConstraintSet.applyTo(owner.activity.constraintLayout)
    }

}
