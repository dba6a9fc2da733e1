/*
 * Sets needDisconnect before backToHome, so the activity's onPause stops remote capture and
 * look-in as the screen closes.
 */
package jp.co.dradania.gzeye.ui.lookin

import android.content.DialogInterface

import androidx.viewpager.widget.ViewPager

class ImagePushCompletedClickListener(private val pager: ViewPager, private val activity: SingleViewActivity) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        activity.needDisconnect = true
        activity.backToHome()
    }
}
