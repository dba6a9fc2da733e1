/*
 * On a click in the SD format failure alert, this posts a DismissSdFormatErrorRunnable to the main
 * looper. That runnable closes the fragment exposed here.
 */
package jp.co.dradania.gzeye.ui.setting

import android.content.DialogInterface
import jp.co.dradania.exilimcore.util.HandlerUtil

/**
 * SDのフォーマット失敗通知OKボタン押下時にFragmentを落とすためのListener
 */
internal class SdFormatErrorAlertListener(val fragment: SettingFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        HandlerUtil.postOnMainLooper(DismissSdFormatErrorRunnable(this))
    }
}
