/*
 * Shows a full-screen progress overlay for long image operations, with a title, a message, an
 * action icon, a looping loading animation and a progress bar whose label is driven through
 * UnderStatusBar. Configuration setters write into the arguments Bundle before the dialog exists,
 * and onCreateDialog reads those values back to wire the views, pick the toolbar style and set up
 * the cancel controls. While the fragment is resumed, a timer polls every 500 ms and enables the
 * cancel controls once more than 1000 ms have passed since onResume. Clicks go to
 * OnButtonClickListener, whose result decides whether the dialog closes. The activity screen is
 * kept on from dialog creation until dismiss.
 */
package jp.co.dradania.gzeye.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import java.util.Timer
import java.util.TimerTask
import jp.co.dradania.exilimcore.util.HandlerUtil
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.ui.common.UnderStatusBar

/**
 * Implements View.OnClickListener so the cancel button and the details button both report to the
 * single onClick, distinguished by view id.
 */
class CopyingHudFragment : DialogFragment(), View.OnClickListener {

    private var toCancelBtn: ViewGroup? = null
    private var toCopyListViewBtn: ViewGroup? = null
    private var mTitle: TextView? = null
    private var mMessage: TextView? = null
    private var mLoadingAnimation: ImageView? = null

    private var mActionIcon: ImageView? = null

    private var mUnderStatusBar: UnderStatusBar? = null
    private var mProcessingProgressbar: ProgressBar? = null
    private var mProgressbarLabel: TextView? = null

    private var mCancelButton: ImageView? = null

    private var mOnButtonClickListener: OnButtonClickListener? = null
    private var mDismissTimer: Timer? = null
    /**
     * Wall-clock milliseconds stamped in each onResume; the polling task measures the cancel delay
     * from this value.
     */
    internal var timerStartedAt: Long = 0

    /**
     * -1 means no progress has been reported yet. It lets a setProgress call made before the views
     * exist be replayed in onCreateDialog.
     */
    private var progressValue: Float = -1.0f

    /**
     * Created in onResume and cancelled in onPause, so polling only runs while the fragment is
     * resumed.
     */
    private var timer: Timer? = null

    override fun onCreateDialog(inSavedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(inSavedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fragment_copying_hud)
        // Sets the keep-screen-on flag on the host activity's window, not on the dialog's window;
        // dismiss clears it again.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A transparent background plus a MATCH_PARENT layout make the HUD layout cover the whole
        // screen.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Back presses and outside touches cannot close the dialog, so it only closes through
        // dismiss, for example when the listener returns true.
        isCancelable = false
        toCancelBtn = dialog.findViewById<View>(R.id.to_cancel_btn) as ViewGroup
        toCopyListViewBtn = dialog.findViewById<View>(R.id.to_copy_list_view_btn) as ViewGroup

        mTitle = dialog.findViewById<View>(R.id.title) as TextView
        mMessage = dialog.findViewById<View>(R.id.message) as TextView
        mUnderStatusBar = dialog.findViewById<View>(R.id.underStatusBar) as UnderStatusBar
        mLoadingAnimation = dialog.findViewById<View>(R.id.loadingtop_animation) as ImageView
        mActionIcon = dialog.findViewById<View>(R.id.action_icon) as ImageView
        mProcessingProgressbar = dialog.findViewById<View>(R.id.processingProgressbar) as ProgressBar
        mProgressbarLabel = dialog.findViewById<View>(R.id.processingLabel) as TextView
        // Hands the progress bar and its label to UnderStatusBar, so later
        // updateProcessingProgressBar and updateProcessingLabel calls reach these views.
        mUnderStatusBar!!.mProcessingProgressBar = mProcessingProgressbar
        mUnderStatusBar!!.mProcessingLabel = mProgressbarLabel
        if (progressValue >= 0) {
            setProgress(progressValue)
        }

        // Normal shows the to_cancel_btn group with redCancelButton. Second shows the copy-list
        // group, whose cancelButton and showDetailsButton both route to onClick.
        when (underToolbarStyle) {
            ToolbarStyle.Normal -> {
                toCancelBtn?.visibility = View.VISIBLE
                toCopyListViewBtn?.visibility = View.GONE

                mCancelButton = toCancelBtn?.findViewById<View>(R.id.redCancelButton) as ImageView
            }
            ToolbarStyle.Second -> {
                toCancelBtn?.visibility = View.GONE
                toCopyListViewBtn?.visibility = View.VISIBLE

                mCancelButton = toCopyListViewBtn?.findViewById<View>(R.id.cancelButton) as ImageView

                val showDetailsButton = toCopyListViewBtn?.findViewById<View>(R.id.showDetailsButton) as ImageView
                showDetailsButton.setOnClickListener(this)
            }
        }
        // hasCancelButton defaults to true. When it is false, both button groups are hidden and
        // the cancel button gets no listener.
        if (hasCancelButton) {
            mCancelButton?.setOnClickListener(this)
        } else {
            mCancelButton?.visibility = View.GONE
            toCancelBtn?.visibility = View.GONE
            toCopyListViewBtn?.visibility = View.GONE
        }
        // Starts with the controls disabled at 0.7 alpha. This call also sets the style's button
        // group to GONE, so the group first appears when the timer enables it.
        setEnabledCancelButtonAfterShow(false)
        setLoadingAnimation()
        initProcessingProgress()
        // Applies the value again after initProcessingProgress, or 0 when progressValue is still
        // -1. Example: setProgress(42.7f) before show only stores the value; here it becomes
        // updateProcessingProgressBar(42).
        setProgress(if (progressValue >= 0) progressValue else 0.0f)
        setVisibilityForActivityIndicator(isShowActivityIndicator)
        // タイトル, メッセージ
        if (title != DEFAULT_INT_VALUE) {
            mTitle?.setText(title)
        }
        // Applied after the resource id, so a CharSequence title replaces a resource title when
        // both are set.
        if (titleString != DEFAULT_STRING_VALUE) {
            mTitle?.text = titleString
        }
        // The icon and the progress label are chosen from the title resource id only; a title set
        // as a CharSequence leaves no icon and no label.
        setActionIcon()
        setprogressBarLabel()
        if (message != DEFAULT_INT_VALUE) {
            mMessage?.setText(message)
        }
        if (messageString != DEFAULT_STRING_VALUE) {
            mMessage?.text = messageString
        }
        return dialog
    }

    override fun onResume() {
        super.onResume()
        timerStartedAt = System.currentTimeMillis()

        // Timer(false) runs on a non-daemon background thread, first at 0 ms and then every 500
        // ms. Its work is posted to the main looper because it touches views.
        timer = Timer(false).apply {
            schedule(object : TimerTask() {
                override fun run() {
                    HandlerUtil.postOnMainLooper {
                        // The comparison is strict. With ticks at 0, 500, 1000 and 1500 ms after
                        // onResume, the controls are enabled at the 1500 ms tick, and every later
                        // tick enables them again.
                        if (System.currentTimeMillis() - timerStartedAt > DELAY_OF_CANCEL_BUTTON) {
                            setEnabledCancelButtonAfterShow(true)
                        }
                    }
                }
            }, 0, 500)
        }
    }

    override fun onPause() {
        // Cancelled before super.onPause, so no new tick is scheduled while the fragment is
        // paused.
        timer?.cancel()
        timer = null
        super.onPause()
    }

    /**
     * ボタンのOnClickイベント
     */
    override fun onClick(v: View) {
        // onClickButton()がtrueを返したときはダイアログを閉じる
        if (mOnButtonClickListener?.onClickButton(v.id, this) == true) {
            // With no listener set, the ?. call gives null rather than true, so clicks never close
            // the dialog.
            dismiss()
        }
    }

    private fun initProcessingProgress() {
        mUnderStatusBar!!.setProcessingProgressBar(100)
    }

    /**
     * OnButtonListenerをセットする。
     *
     * @param inOnButtonClickListener  リスナー
     */
    fun setOnButtonClickListener(inOnButtonClickListener: OnButtonClickListener) {
        mOnButtonClickListener = inOnButtonClickListener
    }

    fun show(inActivity: AppCompatActivity): CopyingHudFragment {
        val TAG = CopyingHudFragment::class.java.simpleName
        // Tags the fragment with the simple class name and returns this, so the call can follow
        // the chained setters.
        show(inActivity.supportFragmentManager, TAG)
        return this
    }

    /**
     * ダイアログを閉じる。
     * Fragmentも同時に終了する。
     */
    override fun dismiss() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        super.dismiss()
        mDismissTimer?.cancel()
        mDismissTimer = null
    }

    /**
     * タイトルを設定する。
     *
     * @param inResID  リソースID
     */
    fun setTitle(inResID: Int): CopyingHudFragment {
        // Like every pre-show setter, this only takes effect when arguments exist, as newInstance
        // provides. The values are read only in onCreateDialog, so calling it after show does not
        // change the view.
        arguments?.putInt(KEY_DIALOG_TITLE, inResID)
        return this
    }

    /**
     * タイトルを設定する。
     *
     * @param inTitle  タイトル文字列
     */
    fun setTitle(inTitle: CharSequence): CopyingHudFragment {
        arguments?.putCharSequence(KEY_DIALOG_TITLE_STRING, inTitle)
        return this
    }

    /**
     * メッセージを設定する。
     *
     * @param inResID  リソースID
     */
    fun setMessage(inResID: Int): CopyingHudFragment {
        arguments?.putInt(KEY_DIALOG_MESSAGE, inResID)
        return this
    }

    /**
     * メッセージを設定する。
     *
     * @param inMessage  メッセージ文字列
     */
    fun setMessage(inMessage: CharSequence): CopyingHudFragment {
        arguments?.putCharSequence(KEY_DIALOG_MESSAGE_STRING, inMessage)
        return this
    }

    /**
     * Read both in onCreateDialog and on every timer tick through setEnabledCancelButtonAfterShow.
     */
    fun setHasCancelButton(inValue: Boolean): CopyingHudFragment {
        arguments?.putBoolean(KEY_HAS_CANCEL_BUTTON, inValue)
        return this
    }

    /**
     * インデターミネートのプログレスを表示するかどうかの設定値を保存する。
     *
     * @param inValue  設定値
     */
    fun setIsShowActivityIndicator(inValue: Boolean): CopyingHudFragment {
        arguments?.putBoolean(KEY_SHOW_ACTIVITY_INDICATOR, inValue)
        return this
    }

    fun setUnderToolbarStyle(style: ToolbarStyle): CopyingHudFragment {
        // The enum is stored with putSerializable, because Kotlin enums are Serializable, and it
        // is read back with a cast.
        arguments?.putSerializable(KEY_UNDER_TOOLBAR_STYLE, style)
        return this
    }

    /**
     * Always stores the value for replay; the view only updates once onCreateDialog has set
     * mUnderStatusBar. toInt truncates, so 99.9f shows as 99.
     */
    fun setProgress(inValue: Float) {
        progressValue = inValue
        mUnderStatusBar?.updateProcessingProgressBar(inValue.toInt())
    }

    fun setMessageAfterShow(inMessage: CharSequence) {
        // Writes straight to the view and not to the arguments. Before the dialog is created the
        // text is dropped.
        mMessage?.text = inMessage
    }

    fun setTitleAfterShow(inTitle: CharSequence) {
        mTitle?.text = inTitle
    }

    private val title: Int
        get() = arguments!!.getInt(KEY_DIALOG_TITLE, DEFAULT_INT_VALUE)

    private val titleString: CharSequence
        get() = arguments!!.getCharSequence(KEY_DIALOG_TITLE_STRING, DEFAULT_STRING_VALUE)

    private val message: Int
        get() = arguments!!.getInt(KEY_DIALOG_MESSAGE, DEFAULT_INT_VALUE)

    private val messageString: CharSequence
        private get() = arguments!!.getCharSequence(KEY_DIALOG_MESSAGE_STRING, DEFAULT_STRING_VALUE)

    private val hasCancelButton: Boolean
        private get() = arguments!!.getBoolean(KEY_HAS_CANCEL_BUTTON, true)

    private val isShowActivityIndicator: Boolean
        private get() = arguments!!.getBoolean(KEY_SHOW_ACTIVITY_INDICATOR, false)

    private val underToolbarStyle: ToolbarStyle
        get() = arguments?.getSerializable(KEY_UNDER_TOOLBAR_STYLE) as ToolbarStyle? ?: ToolbarStyle.Normal

    /**
     * ダイアログ表示後にキャンセルボタンの状態を変更する。
     * example:ダイアログ表示後のタイミングを遅らせてキャンセルボタンを有効にする場合
     * handler.postDelayed(new Runnable() {
     * public void run() {
     * dlg.setEnabledCancelButtonAfterShow(true);
     * }
     * }, [遅らせたい時間]);
     *
     * @param isEnabled  有効にする場合true、無効にする場合false
     */
    internal fun setEnabledCancelButtonAfterShow(isEnabled: Boolean) {
        // Example: at false, the cancel button and both groups drop to 0.7 alpha and the cancel
        // button stops taking clicks; at true they are restored to 1.0.
        val alpha = if (isEnabled) 1.0f else 0.7f
        mCancelButton?.isEnabled = isEnabled
        mCancelButton?.alpha = alpha

        toCancelBtn?.alpha = alpha
        toCopyListViewBtn?.alpha = alpha
        
        when (underToolbarStyle) {
            // Visibility also requires hasCancelButton, so enabling never reveals a group that
            // setHasCancelButton(false) removed. In Second style this hides showDetailsButton as
            // well until the delay passes.
            ToolbarStyle.Normal -> toCancelBtn?.visibility = if (isEnabled && hasCancelButton) View.VISIBLE else View.GONE
            ToolbarStyle.Second -> toCopyListViewBtn?.visibility = if (isEnabled && hasCancelButton) View.VISIBLE else View.GONE
        }
    }

    /**
     * ボタンのクリックイベントインターフェース
     */
    interface OnButtonClickListener {
        /**
         * 各ボタンが押されたときに実行する。
         * 通常はswitchなどでどのボタンが押されたか判断する。
         *
         * @param id             ボタンのパーツID
         * @param inSelf         自身のオブジェクト
         * @return ダイアログを閉じる場合はtrueを返す。falseの場合ダイアログは閉じない。
         */
        fun onClickButton(id: Int, inSelf: CopyingHudFragment?): Boolean
    }

    fun setVisibilityForActivityIndicator(isShow : Boolean) {
    }

    private fun setActionIcon() {
        // Unknown titles map to 0; setImageResource(0) leaves the icon without an image.
        val resId = when (title) {
            R.string.receiving_images -> R.drawable.download
            R.string.image_deletion_in_progress -> R.drawable.delete
            R.string.image_favorite_operation_in_progress -> R.drawable.heart
            R.string.image_protection_in_progress -> R.drawable.lock
            R.string.image_rotate_operation_in_progress -> R.drawable.rotary
            else -> 0
        }
        mActionIcon?.setImageResource(resId)
    }

    private fun setprogressBarLabel() {
        val resId = when (title) {
            R.string.receiving_images -> R.string.receiving
            R.string.image_deletion_in_progress -> R.string.delete_operation_in_progress
            R.string.image_favorite_operation_in_progress -> R.string.favorite_operation_in_progress
            R.string.image_protection_in_progress -> R.string.protect_operation_in_progress
            R.string.image_rotate_operation_in_progress -> R.string.rotate_operation_in_progress
            else -> 0
        }
        // Only a known title updates the label; otherwise the label keeps whatever UnderStatusBar
        // already shows.
        if (resId != 0) {
            mUnderStatusBar?.updateProcessingLabel(getString(resId), true)
        }
    }

    private fun setLoadingAnimation() {
        // The background must be an AnimationDrawable for the cast on the next line to succeed;
        // the animation is started here, during onCreateDialog.
        mLoadingAnimation?.setBackgroundResource(R.drawable.loadingtop_animation)
        (mLoadingAnimation?.background as AnimationDrawable).start()
    }

    companion object {
        fun newInstance(): CopyingHudFragment {
            return CopyingHudFragment().apply {
                // The empty Bundle is what the setters write into and what the getters require.
                arguments = Bundle()
            }
        }

        enum class ToolbarStyle {
            Normal,
            Second
        }

        private val KEY_DIALOG_TITLE = "DIALOG_TITLE"
        private val KEY_DIALOG_TITLE_STRING = "DIALOG_TITLE_STRING"
        private val KEY_DIALOG_MESSAGE = "DIALOG_MESSAGE"
        private val KEY_DIALOG_MESSAGE_STRING = "DIALOG_MESSAGE_STRING"
        private val KEY_HAS_CANCEL_BUTTON = "HAS_CANCEL_BUTTON"
        private val KEY_SHOW_ACTIVITY_INDICATOR = "SHOW_ACTIVITY_INDICATOR"
        private val KEY_UNDER_TOOLBAR_STYLE = "UNDER_TOOLBAR_STYLE"
        /**
         * 0 is the "not set" value for the title and message resource ids, which is also what
         * getInt returns when a key is absent.
         */
        private val DEFAULT_INT_VALUE = 0
        /**
         * The getters return this string when no CharSequence has been set. A text exactly equal
         * to it would be treated as not set.
         */
        private val DEFAULT_STRING_VALUE = "DEFAULT_STRING_VALUE"

        /**
         * キャンセルボタンが出るまでの時間
         */
        private val DELAY_OF_CANCEL_BUTTON = 1000 // ms
    }
}
