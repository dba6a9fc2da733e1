/*
 * Extends GridView so that child views inside LookInActivity.GridViewCell cells can be pressed and
 * clicked on their own, rather than the touch selecting the whole item. pointToPosition reports no
 * position when the point lands on such a child, so the grid's own item handling skips it.
 * onTouchEvent then follows the gesture: ACTION_DOWN records the child in touchedView and the
 * start in touchedPoint, moving beyond the touch slop drops it, and ACTION_UP calls its click.
 * When isExpanded is true, onMeasure sizes the grid tall enough for every row.
 */
package jp.co.dradania.gzeye.ui.common

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.AdapterView
import android.widget.GridView

import jp.co.dradania.gzeye.ui.lookin.LookInActivity

/**
 * GridView を拡張し、セル内の子Viewへのタッチを扱えるようにしたものです。<br/>
 */
class ScrollableGridView : GridView {
    companion object {
        val TAG: String = ScrollableGridView::class.java.simpleName
    }

    /**
     * Squared values let distances be compared without square roots; for example, a slop of 8
     * gives 64, so a move of (5, 6) gives 61 and still counts as a tap.
     */
    private val squaredTouchSlop: Int = squared(ViewConfiguration.get(context).scaledTouchSlop)
    private val touchedPoint = Point()
    private var touchedView: View? = null
    var isExpanded = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * 展開時は全ての行が収まる高さで計測します。<br/>
     * @see {@link GridView#onMeasure(int, int)}
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (isExpanded) {
            // MeasureSpec keeps the size in its low 30 bits, so shifting right by 2 gives the
            // largest size that fits beside the mode bits.
            val expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE shr   2, View.MeasureSpec.AT_MOST)
            super.onMeasure(widthMeasureSpec, expandSpec)

            val params = layoutParams
            // The layout params take the full measured height, so the parent also lays the grid
            // out with every row showing.
            params.height = measuredHeight
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * AbsListView.MultiChoiceModeWrapper#onItemCheckedStateChanged から
     * 呼ばれた場合は1を返します。<br/>
     * @see [AbsListView.getCheckedItemCount]
     */
    override fun getCheckedItemCount(): Int {
        val threadState = Thread.currentThread()
        val stackTraceElements: Array<StackTraceElement> = threadState.stackTrace
        val className = ScrollableGridView::class.java.name

        // The frame of this method is found first; the frame after it, at i + 1, is its direct
        // caller.
        for(i in stackTraceElements.indices) {
            if(stackTraceElements[i].className == className && stackTraceElements[i].methodName == "getCheckedItemCount") {
                //直接の呼び出し元を確認します。
                if(stackTraceElements[i + 1].className == "android.widget.AbsListView\$MultiChoiceModeWrapper" &&
                        stackTraceElements[i + 1].methodName == "onItemCheckedStateChanged") {
                    return 1
                }
                // Only the first matching frame is checked; any other caller falls through to the
                // normal count.
                break
            }
        }

        return super.getCheckedItemCount()
    }

    override fun pointToPosition(x: Int, y: Int):Int {
        val ret:Int = super.pointToPosition(x, y)

        if(ret >= 0) {
            // Children exist only for visible items, so the child index is the position minus
            // firstVisiblePosition; position 12 with first visible 9 gives child 3.
            val view = getChildAt(ret - firstVisiblePosition)
            if(view != null) {
                // The cell is asked with coordinates made local by subtracting its left and top.
                if(
                        (view is LookInActivity.GridViewCell) &&
                        (view.getTouchedView(x - view.left, y - view.top) != null)
                ) {
                    return AdapterView.INVALID_POSITION
                }
            }
        }

        return ret

    }

    /**
     * セル内の子Viewへのタッチを検出し、押下状態とクリックを処理します。<br/>
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // GridView handles scrolling and item clicks first; child tracking runs only when it
        // consumed the event.
        val ret = super.onTouchEvent(ev)

        if(ret && (ev != null)) {
            val x = ev.x.toInt()
            val y = ev.y.toInt()
            when(ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    // touchedView may be null when no cell reports a child at the point.
                    touchedView = getTouchedView(x, y)
                    touchedView?.isPressed = true
                    touchedPoint.set(x, y)

                }
                MotionEvent.ACTION_MOVE -> {
                    // Once the finger moves beyond the slop, the press is dropped for the rest of
                    // the gesture.
                    if((touchedView is View) && (getSquaredDistance(touchedPoint,x, y) > squaredTouchSlop)) {
                        touchedView?.isPressed = false
                        touchedView = null
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // A click needs the finger still within the slop of the down point and the
                    // same child under the up point.
                    if(
                            (touchedView is View) &&
                            (getSquaredDistance(touchedPoint, x, y) <= squaredTouchSlop) &&
                            (touchedView == getTouchedView(x, y))
                    ) {
                        touchedView?.isPressed = false
                        if((touchedView as? View)?.isClickable ?: false){
                            Log.v(TAG, "View (id:${touchedView?.id}) is clicked.")
                            touchedView?.callOnClick()
                        }
                    }
                    touchedView = null
                }

                MotionEvent.ACTION_CANCEL -> {
                    touchedView?.isPressed = false
                    touchedView = null
                }
            }
        } else {
            // If the event was not consumed or is null, any pending press is cleared.
            touchedView?.isPressed = false
            touchedView = null
        }

        return ret
    }

    /**
     * タッチイベントを検討するべきViewを検索します。<br/>
     * [LookInActivity.GridViewCell.getTouchedView]に従います。<br/>
     * @see [MotionEvent.getX]
     * @see [MotionEvent.getY]
     */
    private fun getTouchedView(x: Int, y: Int): View? {

        // Each child is checked in order, using coordinates local to that cell, and the first
        // child view any GridViewCell reports wins.
        return (0 until childCount)
                .asSequence()
                .map { getChildAt(it) }
                .mapNotNull { it as? LookInActivity.GridViewCell }
                .mapNotNull { it.getTouchedView(x - it.left, y - it.top) }
                .firstOrNull()
    }

    /**
     * 端点間の距離の平方を返します。<br/>
     * TouchSlopの平方との比較に使います。<br/>
     */
    private fun getSquaredDistance(point: Point, x:Int, y:Int): Int  {
        return squared(point.x - x) + squared(point.y - y)
    }

    /**
     * 平方を返します。<br/>
     */
    private fun squared(number: Int): Int {
        return number * number
    }
}
