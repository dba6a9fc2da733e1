/*
 * A ViewPager whose touch paging can be switched off, starting enabled.
 */
package jp.co.dradania.gzeye.ui.remotecapture

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

/**
 * 他機撮影ViewPagerクラス
 */
class RemoteShotViewPager : ViewPager {
    internal var isSwipe = true

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    /**
     * While isSwipe is false, both touch hooks return false without calling ViewPager, so touches
     * are neither intercepted nor consumed and swiping cannot turn pages.
     */
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        return if (isSwipe) {
            super.onInterceptTouchEvent(e)
        } else false

    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        return if (isSwipe) {
            super.onTouchEvent(e)
        } else false

    }

    /**
     * Sets the flag that both touch hooks check.
     */
    internal fun isSwipe(isSwipe: Boolean) {
        this.isSwipe = isSwipe
    }
}
