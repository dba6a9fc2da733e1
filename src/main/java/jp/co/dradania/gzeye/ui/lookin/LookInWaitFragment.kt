package jp.co.dradania.gzeye.ui.lookin

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import jp.co.dradania.gzeye.R

/**
 *
 * Fragment of loading screen
 * This class is used to show thumbnails loading screen with animation
 *
 */
class LookInWaitFragment : DialogFragment() {

    companion object {

        private val TAG = LookInWaitFragment::class.java.simpleName
    }

    var waitMessageView: View? = null
    var waitMessage: TextView? = null
    var cancelButton: Button? = null
    var loadingAnimation: AnimationDrawable? = null
    private var loadingAnimationFrames: ImageView? = null

    // Implemented cancel button click listener
    private var onCancelButtonClickListener: OnCancelButtonClickListener? = null

    interface OnCancelButtonClickListener {

        /**
         * Handler click button of Cancel button
         */
        fun onCancelClickButton()
    }

    override fun onCreateDialog(inSavedInstanceState: Bundle?): Dialog {
        // Init dialog fragment
        val dialog = super.onCreateDialog(inSavedInstanceState)
        // Must come before setContentView; requesting a window feature after content is added
        // throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fragment_lookin_wait_view)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The back key and outside taps do not close the dialog.
        isCancelable = false

        waitMessageView = dialog.findViewById<View>(R.id.waitMessageView) as View

        // Init loading screen
        waitMessage = dialog.findViewById<View>(R.id.waitMessage) as TextView
        loadingAnimationFrames = dialog.findViewById<View>(R.id.loadingAnimation) as ImageView
        loadingAnimationFrames!!.apply {
            setImageResource(R.drawable.loading_animation)
        }
        // The cast holds only while loading_animation is an animation drawable resource.
        loadingAnimation = loadingAnimationFrames?.drawable as AnimationDrawable

        // Init cancel button
        cancelButton = dialog.findViewById<View>(R.id.cancelButton) as Button

        // Show loading screen default with animation
        waitMessage!!.text = getString(R.string.camera_images_are_being_imported_please_wait)
        if (!loadingAnimation!!.isRunning) {
            loadingAnimation!!.start()
        }

        // Handle cancel button click
        cancelButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // With no listener set, the cancel button does nothing and the dialog stays open.
                if (onCancelButtonClickListener != null) {
                    onCancelButtonClickListener!!.onCancelClickButton()
                    // Dismissed after the callback, so the listener runs while the dialog is still
                    // shown.
                    dismiss()
                }
            }
        })

        return dialog
    }

    /**
     * Show current dialog
     *
     * @param inActivity current app compat activity
     * @return current
     */
    fun show(inActivity: AppCompatActivity): LookInWaitFragment {
        // The tag is the class's simple name, the same value as TAG.
        show(inActivity.supportFragmentManager, LookInWaitFragment::class.java.simpleName)
        return this
    }

    /**
     * Hide current dialog
     */
    override fun dismiss() {
        super.dismiss()
        // Does nothing if onCreateDialog has not set loadingAnimation; the dialog itself is
        // dismissed first.
        if (loadingAnimation?.isRunning == true) {
            loadingAnimation?.stop()
        }
    }

    fun setOnCancelButtonClickListener(inOnCancelButtonClickListener: OnCancelButtonClickListener) {
        this.onCancelButtonClickListener = inOnCancelButtonClickListener
    }

    fun LookInWaitFragment() {}
}
