/*
 * Handles OK on the SD format failure alert by posting fragment.dismiss() to the main looper
 * instead of dismissing inside onClick.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.content.DialogInterface
import jp.co.dradania.exilimcore.util.HandlerUtil

/// SDフォーマット失敗アラートのOKボタン押下時リスナー．設定ダイアログを閉じる
internal class SdFormatErrorAlertListener(private val fragment: SettingFragment) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        HandlerUtil.postOnMainLooper(Runnable { fragment.dismiss() })
    }
}
