/*
 * Wraps ViewPager so that swiping between pages can be switched off through isSwipe(false); while
 * it is off, both touch hooks return false instead of delegating, so drags never turn pages.
 */
package jp.co.dradania.gzeye.ui.common

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class RemoteShotViewPager : ViewPager {

  internal var isSwipe = true

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
    if (isSwipe) {
      return super.onInterceptTouchEvent(e)
    }
    // Not intercepting lets child views keep receiving the touch stream.
    return false
  }

  override fun onTouchEvent(e: MotionEvent): Boolean {
    if (isSwipe) {
      return super.onTouchEvent(e)
    }
    return false
  }

  internal fun isSwipe(isSwipe: Boolean) {
    this.isSwipe = isSwipe
  }
}
