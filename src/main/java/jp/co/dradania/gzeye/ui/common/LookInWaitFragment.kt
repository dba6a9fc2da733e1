/*
 * Shows a full-screen wait dialog on a black background, with a looping frame animation, a fixed
 * message and a cancel button. onCreateDialog builds the views and starts the animation, and
 * show(Activity) attaches the dialog under the class's simple name as its tag. Back presses and
 * outside touches cannot cancel it. The cancel button notifies the listener and then dismisses,
 * and dismiss() also stops the animation. The listener should be set before the user can tap
 * cancel.
 */
package jp.co.dradania.gzeye.ui.common

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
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

import jp.co.dradania.gzeye.R

class LookInWaitFragment : DialogFragment() {
  private var onCancelButtonClickListener: OnCancelButtonClickListener? = null

  var waitMessageView: View? = null
  var waitMessage: TextView? = null
  var loadingAnimationFrames: ImageView? = null
  var loadingAnimation: AnimationDrawable? = null
  var cancelButton: Button? = null

  override fun onCreateDialog(inSavedInstanceState: Bundle?): Dialog {

    val dialog = super.onCreateDialog(inSavedInstanceState)
    // タイトルなしにする
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.fragment_lookin_wait_view)
    val window = dialog.window!!
    /**
     * ダイアログ自体の背景は黒とする。
     */
    window.setBackgroundDrawable(ColorDrawable(Color.BLACK))

    // 全画面に広げる
    window.setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)
    setCancelable(false)


    waitMessageView = dialog.findViewById(R.id.waitMessageView) as View
    waitMessage = dialog.findViewById(R.id.waitMessage) as TextView
    loadingAnimationFrames = dialog.findViewById(R.id.loadingAnimation) as ImageView
    loadingAnimationFrames!!.setImageResource(R.drawable.loading_animation)
    // The cast requires the loading_animation drawable to be an AnimationDrawable, and any other
    // drawable type throws here.
    loadingAnimation = loadingAnimationFrames?.drawable as AnimationDrawable
    cancelButton = dialog.findViewById(R.id.cancelButton) as Button

    // フラグメントの描画物を文言を変更可能にしておく。
    waitMessage!!.text = getString(R.string.camera_images_are_being_imported_please_wait)
    if (!loadingAnimation!!.isRunning) {
      loadingAnimation!!.start()
    }

    // With no listener set, a tap does nothing and the dialog stays open; with one, the listener
    // runs before dismiss.
    cancelButton!!.setOnClickListener {
      if (onCancelButtonClickListener != null) {
        onCancelButtonClickListener!!.onCancelClickButton()
        dismiss()
      }
    }
    return dialog;
  }

  /**
   * Returns this so the call can be chained after construction.
   */
  fun show(inActivity: Activity): LookInWaitFragment {
    val tag = LookInWaitFragment::class.java.simpleName
    this@LookInWaitFragment.show(inActivity.fragmentManager, tag)
    return this;
  }

  override fun dismiss() {
    super.dismiss()
    // loadingAnimation is assigned in onCreateDialog, so it is still null if that has not run yet.
    if (loadingAnimation?.isRunning == true) {
      loadingAnimation?.stop()
    }
  }

  fun setOnCancelButtonClickListener(inOnCancelButtonClickListener: OnCancelButtonClickListener) {
    this.onCancelButtonClickListener = inOnCancelButtonClickListener
  }

  fun LookInWaitFragment() {}

  interface OnCancelButtonClickListener {
    fun onCancelClickButton()
  }

  companion object {
    private val TAG = "LookInWaitFragment"
  }

}
