/*
 * Shows a full-screen dialog that the user can't cancel, with a transparent background, a wait
 * message and a frame-animated loading image. newInstance gives it an argument bundle, which
 * either setTitle overload fills and onCreateDialog reads back while it builds the view. show
 * attaches it to an activity's fragment manager, and the animation started at creation is stopped
 * in dismiss.
 */
package jp.co.dradania.gzeye.ui.common

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import jp.co.dradania.gzeye.R

class ProcessingViewFragment : DialogFragment() {

    var waitMessageView: View? = null
    var waitMessage: TextView? = null
    var loadingAnimationFrames: ImageView? = null
    var loadingAnimation: AnimationDrawable? = null

    companion object {
        private const val DEFAULT_INT_VALUE = 0

        private val TAG = ProcessingViewFragment::class.java.simpleName
        private var KEY_DIALOG_TITLE = "DIALOG_TITLE"
        private var KEY_DIALOG_TITLE_STRING = "DIALOG_TITLE_STRING"
        private var DEFAULT_STRING_VALUE = "DEFAULT_STRING_VALUE"

        /**
         * Create instances here so arguments is non-null. The setTitle overloads skip storing when
         * it is null, and the getters dereference it with !!.
         */
        fun newInstance(): ProcessingViewFragment {
            return ProcessingViewFragment().apply {
                arguments = Bundle()
            }
        }
    }

    fun ProcessingViewFragment() {
    }

    override fun onCreateDialog(inSavedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(inSavedInstanceState)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fragment_processing_view)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        // Back presses and outside touches can't close it, so the caller must call dismiss.
        setCancelable(false)

        waitMessageView = dialog.findViewById<View>(R.id.waitMessageView) as View
        waitMessage = dialog.findViewById<TextView>(R.id.waitMessage) as TextView
        loadingAnimationFrames = dialog.findViewById<ImageView>(R.id.loadingAnimation) as ImageView
        loadingAnimationFrames!!.setImageResource(R.drawable.loading_animation)
        // The cast throws unless the image resource set above yields an AnimationDrawable.
        loadingAnimation = loadingAnimationFrames?.drawable as AnimationDrawable

        // Sentinel defaults mean "not set". If both a resource ID and text were stored, the text
        // is applied last and is what shows.
        if (getTitle() != DEFAULT_INT_VALUE)
            waitMessage!!.setText(getTitle())

        if (getTitleString() != DEFAULT_STRING_VALUE)
            waitMessage!!.setText(getTitleString())

        if (!loadingAnimation!!.isRunning) {
            loadingAnimation!!.start()
        }

        return dialog
    }

    /**
     * Returns this so calls chain, as in newInstance().setTitle(id).show(activity).
     */
    fun setTitle(inResID: Int): ProcessingViewFragment {
        arguments?.putInt(KEY_DIALOG_TITLE, inResID)

        return this
    }

    fun setTitle(inTitle: CharSequence): ProcessingViewFragment {
        arguments?.putCharSequence(KEY_DIALOG_TITLE_STRING, inTitle)

        return this
    }

    /**
     * The tag is the class's simple name, so every instance is added under the same tag.
     */
    fun show(inActivity: FragmentActivity): ProcessingViewFragment {
        val tag = ProcessingViewFragment::class.java.simpleName
        this.show(inActivity.supportFragmentManager, tag)

        return this
    }

    private fun getTitle(): Int {
        var result = 0
        result = arguments!!.getInt(KEY_DIALOG_TITLE, DEFAULT_INT_VALUE)

        return result
    }

    private fun getTitleString(): CharSequence {
        var result: CharSequence = ""
        result = arguments!!.getCharSequence(KEY_DIALOG_TITLE_STRING, DEFAULT_STRING_VALUE)

        return result
    }

    override fun dismiss() {
        super.dismiss()

        // loadingAnimation is null if onCreateDialog has not run yet.
        if (loadingAnimation?.isRunning == true) {
            loadingAnimation?.stop()
        }
    }

}
