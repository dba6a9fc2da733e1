/*
 * Handles a click on the SD card format confirmation alert by posting the fragment's formatSDCard
 * call to the main looper.
 */
package jp.co.dradania.gzeye.ui.setting

import android.content.DialogInterface
import jp.co.dradania.exilimcore.util.HandlerUtil

internal class FormatSdCardListener(private val runnable: FormatSdCardRunnable) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The button value in which is ignored, so any click that reaches this listener starts the
        // format.
        HandlerUtil.postOnMainLooper {
            runnable.fragment.formatSDCard()
        }
    }
}
