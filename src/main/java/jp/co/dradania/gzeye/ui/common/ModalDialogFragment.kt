/*
 * Base for full-screen dialog fragments. Subclasses pass their Dialog through init, which makes
 * its window fill the screen with a transparent background, ignore outside touches, and anchor and
 * animate according to an Orientation, with portrait as the default. It also offers helpers that
 * lift a control layout by a 20 dp bottom margin, optionally shrinking its height by the same
 * amount. Subclasses may override getWindowAnimations to supply their own animation style.
 */
package jp.co.dradania.gzeye.ui.common

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.view.WindowManager

import androidx.fragment.app.DialogFragment

import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.common.OrientationListener.Orientation

/**
 * ModalDialogFragment
 * DialogFragmentを継承側で個別に管理しないためのクラス
 */
abstract class ModalDialogFragment : DialogFragment() {
    companion object {
        private val TAG = ModalDialogFragment::class.java.simpleName
    }

    /**
     * The single-argument form defaults to portrait, which gives bottom anchoring and the default
     * animation.
     */
    fun init(dialog: Dialog): Dialog {
        return modalDialogFragment(dialog, Orientation.PORTRAIT)
    }

    fun init(dialog: Dialog, orientation: Orientation): Dialog {
        return modalDialogFragment(dialog, orientation)
    }

    /**
     * セットアップ
     */
    private fun modalDialogFragment(dialog: Dialog, orientation: Orientation): Dialog {
        Log.d(TAG, "modalDialogFragment")
        //presentation mode
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        // The window's attributes object is changed in place for both gravity and animation.
        // Setting it back afterwards makes the window apply both changes.
        val layoutParams = dialog.window!!.attributes
        //Gravityの設定
        layoutParams.gravity = getGravity(orientation)
        //アニメータ指定の設定
        dialog.window!!.attributes.windowAnimations = getWindowAnimations(orientation)
        //画面の向きと位置とアニメーションを適用
        dialog.window!!.attributes = layoutParams
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "onDestroyView")
    }

    /**
     * 操作コントロールのボトムマージンを設定する
     *
     * @param layout レイアウト
     * @param height 表示サイズ
     */
    fun setHeightBottomMargin(layout: View, height: Int) {
        // The cast throws if the view's parent does not use margin layout params.
        val layoutParams = layout.layoutParams as MarginLayoutParams
        //ボトムマージンが下に来すぎないようにマージン設定
        layoutParams.bottomMargin = dpToPx(20)
        layout.layoutParams = layoutParams
        // Example: height 600 px and a 20 dp margin at density 2.0 (40 px) give a height of 560 px.
        val calHeight = height - layoutParams.bottomMargin
        layout.layoutParams.height = calHeight
        layout.requestLayout()
    }

    /**
     * 操作コントロールのボトムマージンを設定する
     *
     * @param layout レイアウト
     */
    fun setBottomMargin(layout: View) {
        val layoutParams = layout.layoutParams as MarginLayoutParams
        // ボトムマージンが下に来すぎないようにマージン設定
        layoutParams.bottomMargin = dpToPx(20)
        layout.layoutParams = layoutParams
        layout.requestLayout()
    }

    /**
     * Gravityを取得します。
     * 表示端末が横向きの場合は、方向によって戻り値が異なります。
     * @return Gravity
     */
    private fun getGravity(orientation: Orientation): Int {
        // Example: LANDSCAPE_LEFT pins the dialog to the left edge, while any other value,
        // portrait included, anchors it at the bottom.
        if (orientation == Orientation.LANDSCAPE_LEFT) {
            return Gravity.LEFT
        } else if (orientation == Orientation.LANDSCAPE_RIGHT) {
            return Gravity.RIGHT
        }
        return Gravity.BOTTOM
    }

    /**
     * アニメーションを取得します。
     * 表示端末が横向きの場合は、方向によって戻り値が異なります。
     * @return アニメーション
     */
    open fun getWindowAnimations(orientation: Orientation): Int {
        // Uses the same three cases as getGravity, so anchoring and animation style correspond
        // unless a subclass overrides this.
        return when {
            orientation == Orientation.LANDSCAPE_LEFT ->
                // landscapeかつleft向きのときのアニメーション
                return R.style.DialogLanscapeLeftAnimation
            orientation == Orientation.LANDSCAPE_RIGHT ->
                // landscapeかつright向きのときのアニメーション
                return R.style.DialogLanscapeRightAnimation
            else ->
                // デフォルトか縦表示のときのアニメーション
                return R.style.DialogAnimation
        }
    }

    /**
     * Reads the fragment's resources, so it works only while the fragment is attached to a
     * context.
     */
    private fun dpToPx(dp: Int): Int {
        // Scales by the logical display density. Example: 20 dp at density 2.0 gives 40 px.
        return Math.round(dp * resources.displayMetrics.density)
    }
}
