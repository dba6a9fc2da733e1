/*
 * Handles OK on the parameter-reset failure alert by posting fragment.dismiss() to the main looper
 * instead of dismissing inside onClick.
 */
package jp.co.dradania.gzeye.ui.app_setting

import android.content.DialogInterface
import jp.co.dradania.exilimcore.util.HandlerUtil

/// リセット失敗警告をOKしたときのリスナー．設定ダイアログを閉じる
internal class ParamResetErrorAlertListener(private val fragment: SettingFragment) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        HandlerUtil.postOnMainLooper(Runnable { fragment.dismiss() })
    }
}
